package app.discovery

/** A parsed pairing link: the harness origin and the page to start on. */
data class PairingLink(@JvmField val endpoint: Endpoint, @JvmField val startUrl: String) {
    object Fragment {
        /** A pairing link's fragment is a pairing key. */
        fun isValid(fragment: String): Boolean = PairingKey.PATTERN.matches(fragment)
    }
}
