/*
 * Click listener: in modes 0 and 1 it passes its stored button to a Function1 target, and in any
 * other mode it cancels a running scan.
 */
package app.discovery;

import android.view.View;
import android.widget.Button;

import io.github.sayach.dshmobile.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Button button;

    public ButtonClickListener(Object target, Button button, int mode) {
        this.mode = mode;
        this.target = target;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        View button = this.button;
        Object target = this.target;
        switch (mode) {
            case 0:
                {
                    ((Function1) target).invoke(button);
                    return;
                }
            case 1:
                {
                    ((Function1) target).invoke(button);
                    return;
                }
            default:
                ((MainActivity) target).scanCancelled.set(true);
                button.setEnabled(false);
                return;
        }
    }
}
