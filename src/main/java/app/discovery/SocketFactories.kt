package app.discovery

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object SocketFactories {
    /** An SSLSocketFactory that trusts only the given CA certificate (DER). */
    @JvmStatic
    fun create(ca: ByteArray): SSLSocketFactory {
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(ca))
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("ca", certificate)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
    }
}
