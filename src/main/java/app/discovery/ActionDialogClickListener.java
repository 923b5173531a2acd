/*
 * Runs a dialog's positive click as one of three actions, chosen by the action code fixed at
 * construction. Code 0 reloads the current page, or the endpoint URL when no page is loaded. Code
 * 1 asks the activity to change gateway. Any other code wipes the WebView history, cache, storage,
 * saved HTTP auth, client certificate choices, preferences, credential and trust stores, and
 * cookies. The wipe ends with cookie removal, and ClearDataCallback handles its completion.
 */
package app.discovery;

import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import io.github.sayach.dshmobile.MainActivity;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionDialogClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity;
        switch (this.action) {
            // currentUrl wins over the endpoint URL. If both are null, or there is no WebView,
            // nothing happens.
            case 0:
                mainActivity = this.activity;
                String url = mainActivity.currentUrl;
                if (url == null) {
                    Endpoint endpoint = mainActivity.endpoint;
                    url = endpoint != null ? endpoint.url() : null;
                }
                if (url != null) {
                    WebView webView = mainActivity.webView;
                    if (webView != null) {
                        webView.loadUrl(url);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                mainActivity = this.activity;
                mainActivity.changeGateway();
                return;
            // OptionsMenuItemListener passes code 2, which lands here.
            default:
                mainActivity = this.activity;
                WebView webView2 = mainActivity.webView;
                if (webView2 != null) {
                    webView2.stopLoading();
                    webView2.clearHistory();
                    webView2.clearCache(true);
                    webView2.clearSslPreferences();
                }
                WebStorage.getInstance().deleteAllData();
                WebViewDatabase.getInstance(mainActivity).clearHttpAuthUsernamePassword();
                WebView.clearClientCertPreferences(null);
                mainActivity.preferences().edit().clear().apply();
                mainActivity.credentialStore().clear();
                ((TrustStore) mainActivity.trustStore.getValue()).clear();
                // Cookie removal is asynchronous, so it comes last. Its callback flushes the
                // cookies and then notifies the UI only after every other store is already
                // cleared.
                CookieManager.getInstance().removeAllCookies(new ClearDataCallback(mainActivity));
                return;
        }
    }
}
