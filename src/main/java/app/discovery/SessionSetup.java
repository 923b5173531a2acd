/*
 * Function0 for three follow-up steps, chosen by mode. Mode 0 loads the harness with a
 * certificate. Mode 1 loads it from an endpoint holder and a trusted session. Mode 2 finishes a
 * page load for the current WebView. info and webView hold different types per mode and are cast
 * in invoke, so each mode needs the matching argument order.
 */
package app.discovery;

import android.webkit.CookieManager;
import android.webkit.WebView;

import io.github.sayach.dshmobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SessionSetup implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final Object info;
    public final Object webView;

    public SessionSetup(MainActivity activity, Object obj, Object obj2, int i) {
        this.mode = i;
        this.activity = activity;
        this.info = obj;
        this.webView = obj2;
    }

    public SessionSetup(MainActivity activity, WebView webView, Endpoint endpoint) {
        this.mode = 2;
        this.activity = activity;
        this.webView = webView;
        this.info = endpoint;
    }

    @Override
    public final Object invoke() {
        Object obj = this.info;
        Object obj2 = this.webView;
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                MainActivity.loadHarness(mainActivity, (Endpoint) obj, (byte[]) obj2);
                return Unit.INSTANCE;
            case 1:
                // The endpoint is read from the holder when invoked, not when built, so a value
                // set into it later is still seen.
                Ref.ObjectRef refHolder = (Ref.ObjectRef) obj;
                Object obj3 = refHolder.element;
                TrustedSession trustedSession = (TrustedSession) obj2;
                MainActivity.loadHarness(mainActivity, (Endpoint) obj3, trustedSession.certificate);
                return Unit.INSTANCE;
            default:
                // Both checks drop stale calls. If the activity has since moved to another WebView
                // or endpoint, nothing changes.
                if (mainActivity.webView == ((WebView) obj2)) {
                    Endpoint current = mainActivity.endpoint;
                    Endpoint endpoint = (Endpoint) obj;
                    if (Intrinsics.areEqual(current, endpoint)) {
                        mainActivity.currentUrl = endpoint.url();
                        // Flushing persists the cookies. Any pending file chooser request then
                        // gets a ResultDelivery posted on its own handler.
                        CookieManager.getInstance().flush();
                        FileChooserRequest request = mainActivity.fileChooser;
                        if (request != null) {
                            ResultDelivery action = new ResultDelivery(2, request);
                            request.mainHandler.post(action);
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
