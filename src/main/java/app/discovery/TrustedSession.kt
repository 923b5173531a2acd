package app.discovery

/** A paired harness: its id, the device token, when that expires, and the pinned CA (null in remote mode). */
data class TrustedSession(
    @JvmField val harnessId: String,
    @JvmField val token: String,
    @JvmField val expiresAt: Long,
    @JvmField val certificate: ByteArray?,
)
