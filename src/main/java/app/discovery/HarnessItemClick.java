/*
 * Click listener whose job is fixed by the constructor used. Mode 0 connects to a discovered
 * harness, and mode 1 opens a settings popup for a saved endpoint. payload and harness hold
 * different types in each mode, and onClick casts them according to mode.
 */
package app.discovery;

import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;


public final class HarnessItemClick implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object harness;
    public final Object payload;

    public HarnessItemClick(TrustedSession trustedSession, MainActivity activity, HarnessInfo harness) {
        this.mode = 0;
        this.payload = trustedSession;
        this.activity = activity;
        this.harness = harness;
    }

    public HarnessItemClick(MainActivity activity, ImageButton settingsButton, Endpoint target) {
        this.mode = 1;
        this.activity = activity;
        this.payload = settingsButton;
        this.harness = target;
    }

    @Override
    public final void onClick(View v) {
        Object obj = this.harness;
        MainActivity mainActivity = this.activity;
        Object obj2 = this.payload;
        switch (this.mode) {
            case 0:
                HarnessInfo harness = (HarnessInfo) obj;
                TrustedSession trustedSession = (TrustedSession) obj2;
                // HarnessListRenderer passes a session only when it is unexpired and matches this
                // harness. In that case the session is renewed in the background first, and
                // ActionTask kind 2 then calls connectHarness. That is the same call made directly
                // when there is no session.
                if (trustedSession != null) {
                    mainActivity.showProgress();
                    mainActivity.resolveTrusted(harness.endpoint, trustedSession, new ActionTask(mainActivity, harness, 2));
                    return;
                }
                MainActivity.connectHarness(mainActivity, harness);
                return;
            default:
                Endpoint target = (Endpoint) obj;
                ImageButton view = (ImageButton) obj2;
                PopupMenu menu = new PopupMenu(mainActivity, view);
                // Item ids 3, 1 and 2 let OptionsMenuItemListener tell the choices apart. The
                // order values 0, 1 and 2 put Share first on screen even though its id is the
                // highest.
                menu.getMenu().add(0, 3, 0, R.string.share);
                menu.getMenu().add(0, 1, 1, R.string.edit_connection);
                menu.getMenu().add(0, 2, 2, R.string.clear_site_data);
                OptionsMenuItemListener listener = new OptionsMenuItemListener(mainActivity, target);
                menu.setOnMenuItemClickListener(listener);
                menu.show();
                return;
        }
    }
}
