package app.discovery

import java.net.InetAddress
import java.security.cert.X509Certificate

object CertificatePins {
    /** The leaf's subject alternative names hold the host: a DNS name (case-insensitive) or an IP address. */
    @JvmStatic
    fun matches(host: String, leaf: X509Certificate): Boolean = leaf.subjectAlternativeNames.orEmpty().any { name ->
        val value = name[1] as? String
        when {
            value == null -> false
            name[0] == 2 -> value.equals(host, ignoreCase = true)
            name[0] == 7 && !LinkValidator.isValid(host) ->
                InetAddress.getByName(value).address.contentEquals(InetAddress.getByName(host).address)
            else -> false
        }
    }
}
