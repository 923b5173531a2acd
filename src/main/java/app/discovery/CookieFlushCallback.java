/*
 * Cookie callback that ignores the value it receives, flushes the given CookieManager, then runs
 * the stored task.
 */
package app.discovery;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import kotlin.jvm.functions.Function0;

public final class CookieFlushCallback implements ValueCallback {
    public final CookieManager cookieManager;
    public final Function0 onFlushed;

    public CookieFlushCallback(CookieManager cookieManager, Function0 task) {
        this.cookieManager = cookieManager;
        this.onFlushed = task;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // Flushing first means the cookie changes are written to storage before the task runs.
        this.cookieManager.flush();
        this.onFlushed.invoke();
    }
}
