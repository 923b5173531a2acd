package app.discovery

/** The harness's answer to a native pair or renew request. */
data class PairResponse(
    @JvmField val instanceId: String,
    @JvmField val deviceId: String,
    @JvmField val deviceToken: String?,
    @JvmField val deviceExpiresAtMillis: Long?,
    @JvmField val sessionToken: String,
    @JvmField val csrfToken: String,
)
