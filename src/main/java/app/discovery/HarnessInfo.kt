package app.discovery

data class HarnessInfo(@JvmField val name: String, @JvmField val endpoint: Endpoint, @JvmField val instanceId: String)
