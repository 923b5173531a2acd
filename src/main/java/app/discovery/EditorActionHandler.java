/*
 * Keyboard listener that runs a ConnectAction when the editor action id is 2, which Android
 * defines as IME_ACTION_GO. It then returns true so the event counts as handled; other ids return
 * false and get default handling.
 */
package app.discovery;

import android.view.KeyEvent;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;

import kotlin.jvm.functions.Function0;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int mode;
    public final Function0 action;

    public EditorActionHandler(Function0 action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean z = false;
        Function0 lambda = this.action;
        // Both modes behave the same. action must be a ConnectAction, since it is cast before
        // being invoked.
        switch (this.mode) {
            case 0:
                if (actionId == 2) {
                    ((ConnectAction) lambda).invoke();
                    return true;
                }
                return false;
            default:
                if (actionId == 2) {
                    ((ConnectAction) lambda).invoke();
                    z = true;
                }
                return z;
        }
    }
}
