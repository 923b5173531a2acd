/*
 * Runs once all cookies are removed. It flushes the cookie store, then, if the activity is still
 * alive, posts a DownloadStatusNotifier with code 2 to the UI thread.
 */
package app.discovery;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import io.github.sayach.dshmobile.MainActivity;

public final class ClearDataCallback implements ValueCallback {
    public final MainActivity activity;

    public ClearDataCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        CookieManager.getInstance().flush();
        MainActivity mainActivity = this.activity;
        // Skips the UI update when the activity is finishing or destroyed, so no view of a dead
        // activity is touched.
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        mainActivity.runOnUiThread(new DownloadStatusNotifier(mainActivity, 2));
    }
}
