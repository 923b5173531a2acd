package app.discovery

/** A harness origin: host (lowercase, IPv6 without brackets) and port. */
data class Endpoint(@JvmField val address: String, @JvmField val port: Int) {
    /** The https origin, IPv6 in brackets and the default port 443 left out. */
    fun url(): String {
        val host = if (address.contains(':')) "[$address]" else address
        return if (port == 443) "https://$host" else "https://$host:$port"
    }
}
