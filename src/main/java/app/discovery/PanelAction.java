/*
 * Function1 with two uses fixed by the constructor. Mode 0 receives a Button and opens the gateway
 * form with it. Mode 1 receives a scroll direction string and hides or shows the toolbar panel and
 * progress bar. view holds a TextView in mode 0 and a ProgressBar in mode 1.
 */
package app.discovery;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PanelAction implements Function1 {
    public final int mode;
    public final MainActivity activity;
    public final LinearLayout panel;
    public final View view;

    public PanelAction(MainActivity activity, TextView statusView, LinearLayout panel) {
        this.mode = 0;
        this.activity = activity;
        this.view = statusView;
        this.panel = panel;
    }

    public PanelAction(LinearLayout panel, ProgressBar progressBar, MainActivity activity) {
        this.mode = 1;
        this.activity = activity;
        this.panel = panel;
        this.view = progressBar;
    }

    @Override
    public final Object invoke(Object obj) {
        View view = this.view;
        LinearLayout linearLayout = this.panel;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                Button $this$primaryButton = (Button) obj;
                Intrinsics.checkNotNullParameter($this$primaryButton, "$this$primaryButton");
                TextView statusView = (TextView) view;
                activity.openGatewayForm(statusView, $this$primaryButton, linearLayout);
                return Unit.INSTANCE;
            default:
                String state = (String) obj;
                Intrinsics.checkNotNullParameter(state, "direction");
                activity.getClass();
                // Only the exact string down hides the toolbar; any other value, such as up, shows
                // it.
                boolean isDown = Intrinsics.areEqual(state, "down");
                // toolbarHidden makes repeated events in the same direction do nothing, so an
                // animation only starts on a change.
                if (isDown != activity.toolbarHidden) {
                    activity.toolbarHidden = isDown;
                    float measuredHeightOrZero = linearLayout.getHeight();
                    // A height of 0 means the panel has not been laid out yet. The flag still
                    // changes, but nothing moves.
                    if (measuredHeightOrZero > 0.0F) {
                        // Both views slide up by the panel's height and fade out over 180 ms. For
                        // example, a 120 px panel moves to translationY -120, and returns to 0
                        // when shown.
                        linearLayout.animate().translationY(isDown ? -measuredHeightOrZero : 0.0F).alpha(isDown ? 0.0F : 1.0f).setDuration(180L).start();
                        ((ProgressBar) view).animate().translationY(isDown ? -measuredHeightOrZero : 0.0F).alpha(isDown ? 0.0F : 1.0f).setDuration(180L).start();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
