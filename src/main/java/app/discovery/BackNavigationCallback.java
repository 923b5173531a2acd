/*
 * Handles the system back gesture. When a WebView exists and has history, it goes back one page.
 * Otherwise it runs the activity's backAction if one is set, and finishes the activity when none
 * is.
 */
package app.discovery;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import io.github.sayach.dshmobile.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity mainActivity = this.activity;
        WebView webView = mainActivity.webView;
        if (webView == null || !webView.canGoBack()) {
            // backAction is stored as a function reference and called through Function0 with no
            // arguments.
            FunctionReferenceImpl backAction = mainActivity.backAction;
            if (backAction != null) {
                ((Function0) backAction).invoke();
            } else {
                mainActivity.finish();
            }
        } else {
            webView.goBack();
        }
    }
}
