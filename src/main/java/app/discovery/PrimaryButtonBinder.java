/*
 * One-argument Kotlin function that takes the clicked Button and forwards it, with the captured
 * hint, URL field and status view, to the activity's submitAddress.
 */
package app.discovery;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PrimaryButtonBinder implements Function1 {
    public final HarnessInfo hint;
    public final TextView statusView;
    public final MainActivity activity;
    public final EditText urlField;

    public PrimaryButtonBinder(MainActivity mainActivity, HarnessInfo hint, EditText editText, TextView textView) {
        this.activity = mainActivity;
        this.hint = hint;
        this.urlField = editText;
        this.statusView = textView;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Button, or the cast throws.
        Button button = (Button) obj;
        this.activity.submitAddress(this.hint, this.urlField, this.statusView, button);
        // Always returns Unit, as a Kotlin callback expects.
        return Unit.INSTANCE;
    }
}
