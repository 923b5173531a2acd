/*
 * Handles two connect forms behind one Function0. Mode 0 takes a pairing link typed by the user,
 * and any other mode takes a gateway address. Both read and trim the EditText and turn it into an
 * Endpoint through TlsUtils. They then either hand off to MainActivity, or show an error in
 * statusView in the app's error colour. EditorActionHandler invokes it when the keyboard's Go
 * action fires.
 */
package app.discovery;

import android.widget.EditText;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConnectAction implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public final TextView statusView;

    public ConnectAction(MainActivity activity, EditText input, TextView statusView, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.statusView = statusView;
    }

    @Override
    public final Object invoke() {
        TextView statusView = this.statusView;
        MainActivity activity = this.activity;
        EditText editText = this.input;
        switch (this.mode) {
            case 0:
                String string = editText.getText().toString();
                activity.getClass();
                // A null result means the text is not a pairing link at all. The next checks
                // reject links whose address fails LinkValidator, or whose text TrustStore.parse
                // cannot read.
                PairingLink link = TlsUtils.parsePairingUri(StringsKt.trim((CharSequence) string).toString());
                if (link != null) {
                    Endpoint endpoint = link.endpoint;
                    if (LinkValidator.isValid(endpoint.address)) {
                        if (TrustStore.parse(StringsKt.trim((CharSequence) string).toString()) != null) {
                            // The full trimmed link is passed on with true, unlike the gateway
                            // path, which passes an empty link and false.
                            activity.openHarness(new HarnessInfo("DeepSeek Harness", endpoint, ""), StringsKt.trim((CharSequence) string).toString(), true);
                        } else {
                            statusView.setTextColor(activity.getColor(R.color.app_error));
                            statusView.setText(R.string.invalid_remote_link);
                            // 0 is View.VISIBLE. All three rejection branches show the same
                            // invalid_remote_link message, so the user cannot tell which check
                            // failed.
                            statusView.setVisibility(0);
                        }
                    } else {
                        statusView.setTextColor(activity.getColor(R.color.app_error));
                        statusView.setText(R.string.invalid_remote_link);
                        statusView.setVisibility(0);
                    }
                } else {
                    statusView.setTextColor(activity.getColor(R.color.app_error));
                    statusView.setText(R.string.invalid_remote_link);
                    statusView.setVisibility(0);
                }
                return Unit.INSTANCE;
            default:
                String string2 = editText.getText().toString();
                activity.getClass();
                String str = StringsKt.trim((CharSequence) string2).toString();
                Endpoint endpoint2 = null;
                // Empty input skips parsing and ends in the invalid_gateway error.
                if (str.length() != 0) {
                    Endpoint endpoint3 = TlsUtils.parseOriginUri(str);
                    if (endpoint3 != null) {
                        endpoint2 = endpoint3;
                    } else {
                        Intrinsics.checkNotNullParameter(str, "<this>");
                        Intrinsics.checkNotNullParameter("https://", "other");
                        if (!str.regionMatches(true, 0, "https://", 0, 8)) {
                            endpoint2 = TlsUtils.parseOriginUri("https://".concat(str));
                        }
                    }
                }
                if (endpoint2 == null) {
                    statusView.setTextColor(activity.getColor(R.color.app_error));
                    statusView.setText(R.string.invalid_gateway);
                    statusView.setVisibility(0);
                } else {
                    // With a saved trusted session, the session is first resolved in the
                    // background behind a progress indicator, and ActionTask kind 1 then opens the
                    // endpoint. Without a session, the endpoint opens at once.
                    TrustedSession session = activity.trustStore().load();
                    if (session != null) {
                        activity.showProgress();
                        activity.resolveTrusted(endpoint2, session, new ActionTask(activity, endpoint2, 1));
                    } else {
                        activity.openHarness(new HarnessInfo("DeepSeek Harness", endpoint2, ""), "", false);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
