package app.discovery

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Keeps the WebView on one origin and reports blocked navigations, errors, page completion and
 * certificate decisions through the constructor callbacks. Self-signed or private-CA servers are
 * accepted only through the pinned CA checks in onReceivedSslError.
 */
internal class SecureWebViewClient(
    private val origin: Endpoint,
    private val pinnedCertificate: ByteArray?,
    private val externalLinkHandler: (Uri) -> Unit,
    private val blockedHandler: () -> Unit,
    private val errorHandler: (Transport) -> Unit,
    private val pageFinishedHandler: () -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations are not intercepted; returning false lets the WebView load them
        // itself.
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        // Main-frame navigation within the origin stays in this view, so no callback fires.
        if (url.matchesOrigin(origin)) return false

        // Leaving the origin is allowed only for a user gesture to a well-formed https URL,
        // and then it opens externally instead of in this view.
        if (request.hasGesture()) {
            val uri = url.toUri()
            if (uri != null && originOf(uri) != null) {
                externalLinkHandler(request.url)
                return true
            }
        }
        // Reached for any off-origin navigation without a gesture, or whose URL yields no origin;
        // returning true cancels the load.
        blockedHandler()
        return true
    }

    override fun onSafeBrowsingHit(
        view: WebView,
        request: WebResourceRequest,
        threatType: Int,
        callback: SafeBrowsingResponse,
    ) {
        // Passing true reports the hit and returns to the previous safe page; the app then treats
        // it as a network failure.
        callback.backToSafety(true)
        errorHandler(Transport.NETWORK)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // A blank page start is ignored so that loading it never triggers the blocked callback.
        if (url == "about:blank") return
        if (!url.matchesOrigin(origin)) {
            // This is a second guard: any main-frame page that starts outside the origin is halted
            // before its content is used.
            view.stopLoading()
            blockedHandler()
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Off-origin finishes are dropped, so only origin pages signal completion.
        if (!url.matchesOrigin(origin)) return
        pageFinishedHandler()
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Only main-frame responses with a status of 400 or higher count; failing subresources are
        // ignored.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
            errorHandler(Transport.NETWORK)
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource load errors are likewise ignored.
        if (request.isForMainFrame) errorHandler(Transport.NETWORK)
    }

    @Suppress("TooGenericExceptionCaught")
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val anchor = pinnedCertificate
        // Only untrusted-chain errors on an origin URL can pass; for example SSL_EXPIRED or a host
        // mismatch makes pinOk false and the load is cancelled.
        val pinOk = anchor != null &&
            error.primaryError == SslError.SSL_UNTRUSTED &&
            error.url.matchesOrigin(origin) &&
            runCatching {
                // Manual verification of the served leaf against the pinned CA certificate.
                val leaf = requireNotNull(error.certificate.x509Certificate) { "No X.509 cert" }
                val issuer = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(anchor)) as X509Certificate
                issuer.checkValidity()
                leaf.checkValidity()
                // basicConstraints returns -1 for a non-CA certificate, otherwise the path length
                // limit.
                require(issuer.basicConstraints >= 0) { "Pinned certificate is not a CA" }
                require(leaf.basicConstraints < 0) { "Served certificate is a CA" }
                require(leaf.issuerX500Principal == issuer.subjectX500Principal) { "Wrong issuer" }
                leaf.verify(issuer.publicKey) // throws SignatureException on failure
                val usage = leaf.extendedKeyUsage
                // A leaf with no extended key usage extension is accepted.
                require(usage == null || "1.3.6.1.5.5.7.3.1" in usage) { "No serverAuth EKU" }
                // Finally the leaf must match the pin for the origin's host.
                CertificatePins.matches(origin.address, leaf)
            }.getOrDefault(false)

        // Any exception thrown in the checks became false through getOrDefault, so a parse or
        // signature failure lands in the cancel branch.
        if (pinOk) {
            handler.proceed()
        } else {
            // Cancelling, stopping the view and reporting TLS together leave no partly loaded page
            // behind.
            handler.cancel()
            view.stopLoading()
            errorHandler(Transport.TLS)
        }
    }
}
