/*
 * Runnable for the UI thread: kind 0 shows the download-complete message, kind 1 shows the
 * download-failed message, and any other kind resets the activity. BackgroundTask posts kind 0
 * after a successful copy and kind 1 after a failed download.
 */
package app.discovery;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

import kotlin.jvm.internal.Ref;

public final class DownloadStatusNotifier implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public DownloadStatusNotifier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    activity.showMessage(R.string.download_complete);
                    return;
                }
            case 1:
                {
                    activity.showMessage(R.string.download_failed);
                    return;
                }
            default:
                {
                    activity.reset();
                    return;
                }
        }
    }
}
