/*
 * Shows the result of a harness scan. It restores the scan and cancel buttons, then shows one of
 * three things: the scan prompt if the scan was cancelled, a no-harness error if the list is
 * empty, or a count plus one tappable button per harness. Each button gets a HarnessItemClick,
 * which carries a trusted session when the stored one applies to that harness. A tap therefore
 * either reuses the session or goes through connectHarness.
 */
package app.discovery;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class HarnessListRenderer implements Runnable {
    public final MainActivity activity;
    public final LinearLayout container;
    public final List harnesses;
    public final Button cancelButton;
    public final Button scanButton;
    public final TextView statusView;

    public HarnessListRenderer(Button button, Button view, MainActivity activity, TextView statusView, List harnesses, LinearLayout container) {
        this.scanButton = button;
        this.cancelButton = view;
        this.activity = activity;
        this.statusView = statusView;
        this.harnesses = harnesses;
        this.container = container;
    }

    @Override
    public final void run() {
        this.scanButton.setEnabled(true);
        View cancelButton = this.cancelButton;
        cancelButton.setEnabled(true);
        // 8 is View.GONE, so the cancel button also gives up its space once the scan is over.
        cancelButton.setVisibility(8);
        MainActivity mainActivity = this.activity;
        TextView textView = this.statusView;
        // A cancelled scan wins over any results: nothing is listed and the status falls back to
        // the prompt.
        if (mainActivity.scanCancelled.get()) {
            textView.setTextColor(mainActivity.getColor(R.color.app_secondary));
            textView.setText(R.string.scan_prompt);
            return;
        }
        List list = this.harnesses;
        if (list.isEmpty()) {
            textView.setTextColor(mainActivity.getColor(R.color.app_error));
            textView.setText(R.string.no_harness_found);
            return;
        }
        textView.setTextColor(mainActivity.getColor(R.color.app_secondary));
        // The plural form is chosen for list.size(), and the same size is the format argument, so
        // three harnesses show the quantity string filled with 3.
        String str = mainActivity.getResources().getQuantityString(R.plurals.harnesses_found, list.size(), Integer.valueOf(list.size()));
        textView.setText(str);
        Iterator it = list.iterator();
        int index = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int i = index;
            index++;
            // Guards the running index against int overflow, which only matters past
            // Integer.MAX_VALUE items.
            if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            HarnessInfo harness = (HarnessInfo) next;
            LinearLayout linearLayout = this.container;
            // Spacers go only between buttons, so n harnesses get n-1 spacers of 8 dp.
            if (i > 0) {
                linearLayout.addView(mainActivity.spacer(8));
            }
            TrustedSession stored = mainActivity.trustStore().load();
            TrustedSession trustedSession = null;
            if (stored != null) {
                long currentTimeMillis = System.currentTimeMillis();
                // The session counts only while unexpired and only for the harness whose
                // instanceId equals its harnessId. For example, expiresAt 1000 qualifies at time
                // 999 but not at 1000.
                if (stored.expiresAt > currentTimeMillis) {
                    String str2 = harness.instanceId;
                    if (Intrinsics.areEqual(stored.harnessId, str2)) {
                        trustedSession = stored;
                    }
                }
            }
            boolean trusted = trustedSession != null;
            Button item = new Button(mainActivity);
            Object[] objArr = {harness.name, harness.endpoint.url()};
            String harnessLabel = mainActivity.getString(R.string.harness_list_item, objArr);
            item.setText(harnessLabel);
            item.setAllCaps(false);
            // 8388627 is Gravity.START combined with Gravity.CENTER_VERTICAL.
            item.setGravity(8388627);
            int minHeight = mainActivity.dp(68);
            item.setMinHeight(minHeight);
            item.setTextSize(15.0F);
            int textColor = mainActivity.getColor(R.color.app_foreground);
            item.setTextColor(textColor);
            item.setBackgroundTintList(null);
            int surfaceColor = mainActivity.getColor(R.color.app_surface_tinted);
            item.setBackground(mainActivity.roundedBackground(surfaceColor, 16));
            Object[] objArr2 = {harness.name};
            // The content description tells accessibility services whether the tap opens a trusted
            // harness or starts pairing.
            int descRes = trusted ? R.string.open_harness_trusted : R.string.open_harness_pairing;
            String harnessDesc = mainActivity.getString(descRes, objArr2);
            item.setContentDescription(harnessDesc);
            HarnessItemClick itemClick = new HarnessItemClick(trustedSession, mainActivity, harness);
            item.setOnClickListener(itemClick);
            // -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            linearLayout.addView(item, params);
        }
    }
}
