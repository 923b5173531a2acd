/*
 * Reports a failed pairing attempt in the status TextView in the error colour. Mode 0 shows the
 * TLS failure message and any other mode shows the general pairing failure. It touches views, so
 * it has to run on the UI thread.
 */
package app.discovery;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;


public final class ErrorStatusUpdater implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Button button;
    public final TextView view;

    public ErrorStatusUpdater(TextView textView, MainActivity activity, Button button, int i) {
        this.mode = i;
        this.view = textView;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void run() {
        View button = this.button;
        TextView textView = this.view;
        Context context = this.activity;
        switch (this.mode) {
            case 0:
                textView.setTextColor(context.getColor(R.color.app_error));
                textView.setText(R.string.pairing_tls_failed);
                // Re-enabling the button is what lets the user start another attempt after the
                // failure.
                button.setEnabled(true);
                return;
            default:
                textView.setTextColor(context.getColor(R.color.app_error));
                textView.setText(R.string.pairing_failed);
                button.setEnabled(true);
                return;
        }
    }
}
