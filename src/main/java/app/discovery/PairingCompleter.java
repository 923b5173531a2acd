/*
 * Runs on the UI thread after a pairing response arrives. It either stores a new TrustedSession
 * and starts loading the harness, or shows the pairing failure and re-enables the pair button.
 */
package app.discovery;

import android.widget.Button;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;


public final class PairingCompleter implements Runnable {
    public final MainActivity activity;
    public final byte[] certificate;
    public final String expectedId;
    public final PairResponse info;
    public final Button pairButton;
    public final Endpoint target;
    public final TextView view;

    public PairingCompleter(PairResponse info, String expectedId, TextView view, MainActivity activity, Button pairButton, byte[] certificate, Endpoint target) {
        this.info = info;
        this.expectedId = expectedId;
        this.view = view;
        this.activity = activity;
        this.pairButton = pairButton;
        this.certificate = certificate;
        this.target = target;
    }

    @Override
    public final void run() {
        Long expiresAt;
        String harnessId;
        PairResponse pairingInfo = this.info;
        String deviceToken = pairingInfo.deviceToken;
        MainActivity mainActivity = this.activity;
        // The response must carry both a device token and an expiry, or the error branch runs.
        // When expectedId is not null it must also equal the returned instanceId, while null
        // accepts any instance.
        if (deviceToken != null && (expiresAt = pairingInfo.deviceExpiresAtMillis) != null && ((harnessId = this.expectedId) == null || pairingInfo.instanceId.equals(harnessId))) {
            TrustStore store = mainActivity.trustStore();
            // The certificate saved with the session is the same one later handed to SessionSetup
            // for loading.
            store.save(new TrustedSession(pairingInfo.instanceId, deviceToken, expiresAt.longValue(), this.certificate));
            Endpoint target = this.target;
            // Session cookies from the response are set first, and SessionSetup mode 0 then loads
            // the harness at the target with the certificate.
            MainActivity.applySessionCookies(target, pairingInfo, new SessionSetup(mainActivity, target, this.certificate, 0));
            return;
        }
        TextView view = this.view;
        view.setTextColor(mainActivity.getColor(R.color.app_error));
        view.setText(R.string.pairing_failed);
        this.pairButton.setEnabled(true);
    }
}
