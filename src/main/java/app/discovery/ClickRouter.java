/*
 * Routes a view click to one of three actions fixed by mode: run a Function0, reload a WebView, or
 * close a ScanActivity. target must hold the type that mode expects, because onClick casts it
 * without checking.
 */
package app.discovery;

import android.view.View;
import android.webkit.WebView;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.ScanActivity;

import kotlin.jvm.functions.Function0;

public final class ClickRouter implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ClickRouter(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View v) {
        Object obj = this.target;
        switch (this.mode) {
            case 0:
                ((Function0) obj).invoke();
                return;
            case 1:
                WebView webView = (WebView) obj;
                webView.reload();
                return;
            // Every mode other than 0 and 1 finishes the scan screen.
            default:
                ScanActivity scanActivity = (ScanActivity) obj;
                scanActivity.finish();
                return;
        }
    }
}
