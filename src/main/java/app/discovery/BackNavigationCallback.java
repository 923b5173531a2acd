package app.discovery;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import io.github.sayach.dshmobile.MainActivity;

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
            k.d_2 backAction = mainActivity.backAction;
            if (backAction != null) {
                ((j.a_2) backAction).a();
            } else {
                mainActivity.finish();
            }
        } else {
            webView.goBack();
        }
    }
}
