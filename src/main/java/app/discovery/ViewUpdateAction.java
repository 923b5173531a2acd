/*
 * Function0 that reopens the gateway form with the status view, button and panel fixed at
 * construction. PanelAction mode 0 makes the same call, but with a button it receives at invoke
 * time.
 */
package app.discovery;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ViewUpdateAction implements Function0 {
    public final MainActivity activity;
    public final Button button;
    public final LinearLayout container;
    public final TextView statusText;

    public ViewUpdateAction(MainActivity activity, TextView statusView, Button gatewayButton, LinearLayout gatewayPanel) {
        this.activity = activity;
        this.statusText = statusView;
        this.button = gatewayButton;
        this.container = gatewayPanel;
    }

    @Override
    public final Object invoke() {
        this.activity.openGatewayForm(this.statusText, this.button, this.container);
        return Unit.INSTANCE;
    }
}
