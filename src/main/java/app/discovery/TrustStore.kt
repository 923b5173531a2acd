package app.discovery

import android.content.Context
import android.util.Base64

/** One trusted session per scope ("lan" or "remote"), kept in its own preferences file. */
class TrustStore(context: Context, scope: String) {
    private val preferences = context.getSharedPreferences(deviceTokenPrefix(scope), Context.MODE_PRIVATE)

    fun load(): TrustedSession? {
        val harnessId = preferences.getString("harness_id", null) ?: return null
        val token = preferences.getString("device_token", null) ?: return null
        val certificate = preferences.getString("certificate", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        return TrustedSession(harnessId, token, preferences.getLong("expires_at", 0L), certificate)
    }

    fun save(session: TrustedSession) {
        preferences.edit()
            .putString("harness_id", session.harnessId)
            .putString("device_token", session.token)
            .putLong("expires_at", session.expiresAt)
            .putString("certificate", session.certificate?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        /** The pairing key that a pairing link's fragment carries, or null. */
        @JvmStatic
        fun parse(link: String): PairingKey? {
            val fragment = parsePairingUri(link)?.startUrl?.substringAfter('#', "") ?: return null
            val match = PairingKey.PATTERN.matchEntire(fragment) ?: return null
            return PairingKey(match.groupValues[1], match.groupValues[2])
        }
    }
}
