package app.discovery;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

public final class CookieFlushCallback implements ValueCallback {
    public final CookieManager cookieManager;
    public final j.a_2 onFlushed;

    public CookieFlushCallback(CookieManager cookieManager, j.a_2 task) {
        this.cookieManager = cookieManager;
        this.onFlushed = task;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        this.cookieManager.flush();
        this.onFlushed.a();
    }
}
