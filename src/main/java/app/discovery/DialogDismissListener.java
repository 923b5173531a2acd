/*
 * Clears the activity's errorDialog reference when the dialog is dismissed, so the activity stops
 * holding a closed dialog.
 */
package app.discovery;

import android.content.DialogInterface;

import io.github.sayach.dshmobile.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public DialogDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Any dismissal clears the reference, whether by button, back press or code.
        this.activity.errorDialog = null;
    }
}
