/*
 * Robolectric tests for MainActivity once a stub harness page is open. Setup pairs through
 * Stubs.openPaired and takes the WebViewClient from the WebView's shadow. Each test then calls
 * that client's callbacks directly, using hand-built requests, load errors and SSL handlers, and
 * checks the toasts, started intents, dialogs and WebView state that result. The private helpers
 * below wrap one callback each, so every test reads as a sequence of page events.
 */
package io.github.sayach.dshmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse the harness page: same origin only, pinned-CA TLS, error dialog, progress, toolbar, back. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainActivity activity;
    private String origin;
    private WebViewClient client;

    @Before
    public void openThePage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        origin = Stubs.openPaired(activity).endpoint.url();
        // This is the client the activity installed, so calling it here runs the app's own
        // navigation and error handling.
        client = shadowOf(activity.webView).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities(); // the scanner that pairing started
    }

    @Test
    public void staysOnTheOriginAndOpensTappedLinksInTheBrowser() {
        // A same-origin URL returns false, so the WebView loads it itself. A tapped link to
        // another origin returns true and is handed to the browser as ACTION_VIEW.
        assertFalse(navigate(origin + "/files/report.txt", true));
        assertTrue(navigate("https://example.org/docs", true));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/docs", browser.getDataString());

        // The same foreign URL without a user gesture is still overridden, but it only shows the
        // blocked_navigation toast and starts no activity.
        assertTrue(navigate("https://example.org/docs", false));
        assertEquals(activity.getString(R.string.blocked_navigation), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void trustsOnlyTheHarnessLeafUnderThePinnedCa() throws Exception {
        X509Certificate leaf = certificate("server.cer");
        // Proceeds only when all three conditions hold: the error is SSL_UNTRUSTED, the
        // certificate is the harness leaf, and the URL is on the origin. Each cancel below changes
        // exactly one of them: another host, SSL_IDMISMATCH, or the CA certificate in place of the
        // leaf.
        assertEquals("proceed", sslError(SslError.SSL_UNTRUSTED, leaf, origin + "/"));
        assertNull(activity.errorDialog);

        assertEquals("cancel", sslError(SslError.SSL_UNTRUSTED, leaf, "https://10.213.7.2:3443/"));
        assertEquals("cancel", sslError(SslError.SSL_IDMISMATCH, leaf, origin + "/"));
        assertEquals("cancel", sslError(SslError.SSL_UNTRUSTED, certificate("ca.cer"), origin + "/"));
        // A cancelled handshake leaves an alert titled secure_connection_failed, whereas the
        // proceed above left errorDialog null.
        assertEquals(activity.getString(R.string.secure_connection_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void loadErrorOffersRetryAndEditConnection() {
        AlertDialog dialog = loadError();
        assertEquals(activity.getString(R.string.page_load_failed), shadowOf(dialog).getTitle().toString());
        // Without this, the Retry reload of origin could not be told apart from the load that was
        // already there.
        activity.webView.loadUrl("about:blank"); // stands in for the WebView's own error page
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(origin, shadowOf(activity.webView).getLastLoadedUrl());

        // Edit connection closes the page, leaving webView null, and returns to the gateway form,
        // which still shows the origin.
        click(loadError(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(activity.webView);
        assertNotNull(Stubs.find(activity, origin));
    }

    @Test
    public void progressBarAndToolbarFollowThePage() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        ViewGroup root = (ViewGroup) activity.webView.getParent();
        // The bar is the last child of the WebView's parent.
        View bar = root.getChildAt(root.getChildCount() - 1); // the progress bar lies over the toolbar
        assertTrue(bar instanceof ProgressBar);
        // 50 shows the bar and 100 hides it with GONE; no other values are checked.
        chrome.onProgressChanged(activity.webView, 50);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // Scrolling down to 400 hides the toolbar, and scrolling back up to 100 shows it again.
        activity.webView.scrollTo(0, 400);
        assertTrue(activity.toolbarHidden);
        activity.webView.scrollTo(0, 100);
        assertFalse(activity.toolbarHidden);
    }

    @Test
    public void backGoesBackInThePageThenToTheGatewayForm() {
        WebView web = activity.webView;
        // While the page can go back, Back calls goBack exactly once; once it cannot, Back closes
        // the page and returns to the gateway form.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertNull(activity.webView);
        assertNotNull(Stubs.find(activity, origin));
    }

    /** A main-frame load error; waits out the reconnect that it starts while the session lives. */
    private AlertDialog loadError() {
        client.onReceivedError(activity.webView, request(origin + "/", false), networkError());
        // The dialog is read only after pairing has turned false, so the reconnect has ended
        // first.
        Stubs.await(() -> !activity.pairing);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click handler posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean navigate(String url, boolean gesture) {
        return client.shouldOverrideUrlLoading(activity.webView, request(url, gesture));
    }

    private String sslError(int primary, X509Certificate certificate, String url) {
        // Records which handler method the client called: "proceed", "cancel", or an empty string
        // if it called neither.
        StringBuilder outcome = new StringBuilder();
        client.onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override public void proceed() { outcome.append("proceed"); }
            @Override public void cancel() { outcome.append("cancel"); }
        }, new SslError(primary, new SslCertificate(certificate), url));
        return outcome.toString();
    }

    private static X509Certificate certificate(String name) throws Exception {
        // DER bytes read from the stub harness directory, which holds both server.cer and ca.cer.
        byte[] der = Files.readAllBytes(Stubs.lanDir().resolve(name));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static WebResourceError networkError() {
        // A refused connection, reported with ERROR_CONNECT.
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
    }

    /** A main-frame request, tapped or not. */
    private static WebResourceRequest request(String url, boolean gesture) {
        // Only the URL and the gesture vary; every request is a GET to the main frame, is never a
        // redirect, and carries no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
