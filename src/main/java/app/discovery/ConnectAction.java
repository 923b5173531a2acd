package app.discovery;

import android.widget.EditText;
import android.widget.TextView;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

import base.UnitValue;
import functions.Task;
import runtime.Checks;
import runtime.Holder;
import text.StringUtils;

/**
 * Runs one of two connect flows chosen by mode: 0 treats the input as a full remote link, any
 * other value treats it as a gateway address.
 */
public final class ConnectAction implements Task {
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
    public final Object call() {
        TextView statusView = this.statusView;
        MainActivity activity = this.activity;
        EditText editText = this.input;
        switch (this.mode) {
            case 0:
                Holder companion = MainActivity.companion;
                String string = editText.getText().toString();
                activity.getClass();
                Holder registryCompanion = Registry.companion;
                // The text is trimmed before parsing, so surrounding whitespace never makes a link
                // invalid.
                Registry resultOrUndefined = Network.parseLink(StringUtils.trim(string).toString());
                if (resultOrUndefined != null) {
                    Endpoint endpoint = resultOrUndefined.endpoint;
                    // A link must pass three checks in order: parse, address validation, then
                    // session parse; any failure shows the same invalid link message.
                    if (LinkValidator.isValid(endpoint.address)) {
                        Holder storeCompanion = SessionStore.companion;
                        if (SessionStore.parse(StringUtils.trim(string).toString()) != null) {
                            // The trimmed link is passed along with true, while the gateway path
                            // below passes an empty string and false.
                            activity.openHarness(new HarnessInfo("DeepSeek Harness", endpoint, ""), StringUtils.trim(string).toString(), true);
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
                } else {
                    statusView.setTextColor(activity.getColor(R.color.app_error));
                    statusView.setText(R.string.invalid_remote_link);
                    statusView.setVisibility(0);
                }
                return UnitValue.INSTANCE;
            default:
                Holder companion2 = MainActivity.companion;
                String string2 = editText.getText().toString();
                activity.getClass();
                String str = StringUtils.trim(string2).toString();
                Endpoint endpoint2 = null;
                // Empty input leaves endpoint2 null and falls through to the invalid gateway
                // message.
                if (str.length() != 0) {
                    Endpoint endpoint3 = Network.parseEndpoint(str);
                    if (endpoint3 != null) {
                        endpoint2 = endpoint3;
                    } else {
                        Checks.notNullParameter(str, "<this>");
                        Checks.notNullParameter("https://", "other");
                        if (!str.regionMatches(true, 0, "https://", 0, 8)) {
                            endpoint2 = Network.parseEndpoint("https://".concat(str));
                        }
                    }
                }
                if (endpoint2 == null) {
                    statusView.setTextColor(activity.getColor(R.color.app_error));
                    statusView.setText(R.string.invalid_gateway);
                    statusView.setVisibility(0);
                } else {
                    // With a stored trusted session the endpoint is resolved in the background
                    // first; without one the harness opens directly.
                    TrustedSession b = activity.trustStore().load();
                    if (b != null) {
                        activity.showProgress();
                        activity.resolveTrusted(endpoint2, b, new ActionTask(activity, endpoint2, 1));
                    } else {
                        activity.openHarness(new HarnessInfo("DeepSeek Harness", endpoint2, ""), "", false);
                    }
                }
                return UnitValue.INSTANCE;
        }
    }
}
