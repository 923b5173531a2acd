package app.discovery;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import io.github.sayach.dshmobile.MainActivity;

import functions.Task;
import runtime.Holder;

/**
 * Runs after an earlier cookie step completes, then sets the CSRF cookie for the endpoint and
 * continues through CookieReceiver.
 */
public final class CookieCallback implements ValueCallback {
    public final Task callback;
    public final CookieManager cookieManager;
    public final Endpoint endpoint;
    public final PairingInfo info;

    public CookieCallback(CookieManager cookieManager, Endpoint endpoint, PairingInfo pairingInfo, Task task) {
        this.cookieManager = cookieManager;
        this.endpoint = endpoint;
        this.info = pairingInfo;
        this.callback = task;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // The earlier result is not checked; the CSRF cookie is set either way.
        Boolean ok = (Boolean) obj;
        Holder companion = MainActivity.companion;
        String endpointUrl = this.endpoint.url();
        // Secure and SameSite=Strict keep the token to HTTPS requests from the same site.
        String cookieString = "dsh_ma_csrf=" + this.info.csrfToken + "; Path=/; Secure; SameSite=Strict";
        Task callback = this.callback;
        CookieManager cookieManager = this.cookieManager;
        CookieReceiver receiver = new CookieReceiver(cookieManager, callback);
        cookieManager.setCookie(endpointUrl, cookieString, receiver);
    }
}
