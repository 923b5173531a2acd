package app.discovery

object LinkValidator {
    /** A remote link's host must be a DNS name, not an IPv4 or IPv6 literal. */
    @JvmStatic
    fun isValid(host: String): Boolean = !host.contains(':') && !host.all { it.isDigit() || it == '.' }
}
