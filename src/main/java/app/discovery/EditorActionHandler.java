package app.discovery;

import android.view.KeyEvent;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;

import functions.Task;
import runtime.Holder;

/**
 * Runs the wrapped action when the keyboard sends action id 2 (IME_ACTION_GO), and consumes only
 * that event.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int mode;
    public final Task action;

    public EditorActionHandler(Task action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean z = false;
        Task lambda = this.action;
        switch (this.mode) {
            case 0:
                Holder companion = MainActivity.companion;
                // Other action ids return false so the default editor handling still applies.
                if (actionId == 2) {
                    ((ConnectAction) lambda).call();
                    return true;
                }
                return false;
            default:
                Holder companion2 = MainActivity.companion;
                // This branch behaves the same as mode 0; the action is cast to ConnectAction in
                // both.
                if (actionId == 2) {
                    ((ConnectAction) lambda).call();
                    z = true;
                }
                return z;
        }
    }
}
