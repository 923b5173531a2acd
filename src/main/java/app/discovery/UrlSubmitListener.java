/*
 * Submits the address form when the keyboard's done action fires. It passes the captured hint, URL
 * field, status view and submit button to the activity's submitAddress, just as the submit button
 * does.
 */
package app.discovery;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;

public final class UrlSubmitListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;
    public final Button submitButton;
    public final HarnessInfo hint;
    public final TextView statusView;
    public final EditText urlField;

    public UrlSubmitListener(MainActivity mainActivity, HarnessInfo hint, EditText editText, TextView textView, Button button) {
        this.activity = mainActivity;
        this.hint = hint;
        this.urlField = editText;
        this.statusView = textView;
        this.submitButton = button;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // 6 is the IME "done" action
        if (actionId != 6) {
            // Returning false for any other action leaves that event to the default editor
            // handling.
            return false;
        }
        this.activity.submitAddress(this.hint, this.urlField, this.statusView, this.submitButton);
        // True marks the done action as consumed, so no further default handling runs.
        return true;
    }
}
