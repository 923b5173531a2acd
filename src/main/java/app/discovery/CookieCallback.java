/*
 * Second link in a chain of WebView cookie callbacks. The CSRF value comes from the PairResponse
 * and is scoped to the endpoint's URL. The Function0 is not run here; it goes to
 * CookieFlushCallback, so it fires only after this cookie is written.
 */
package app.discovery;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import io.github.sayach.dshmobile.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Runs after an earlier cookie step completes, then sets the CSRF cookie for the endpoint and
 * continues through CookieFlushCallback.
 */
public final class CookieCallback implements ValueCallback {
    public final Function0 callback;
    public final CookieManager cookieManager;
    public final Endpoint endpoint;
    public final PairResponse info;

    public CookieCallback(CookieManager cookieManager, Endpoint endpoint, PairResponse pairingInfo, Function0 task) {
        this.cookieManager = cookieManager;
        this.endpoint = endpoint;
        this.info = pairingInfo;
        this.callback = task;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Boolean ok = (Boolean) obj;
        String endpointUrl = this.endpoint.url();
        // Secure keeps the cookie off plain HTTP, and SameSite=Strict keeps it off cross-site
        // requests. Path=/ makes it cover every path under the endpoint.
        String cookieString = "dsh_ma_csrf=" + this.info.csrfToken + "; Path=/; Secure; SameSite=Strict";
        Function0 callback = this.callback;
        CookieManager cookieManager = this.cookieManager;
        CookieFlushCallback receiver = new CookieFlushCallback(cookieManager, callback);
        cookieManager.setCookie(endpointUrl, cookieString, receiver);
    }
}
