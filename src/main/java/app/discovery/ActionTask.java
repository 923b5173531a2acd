/*
 * Bundles four deferred actions into one Function0, selected by kind. Kind 0 switches the activity
 * between LAN and remote layouts. Kind 1 opens a harness at an endpoint without a pairing link.
 * Kind 2 connects to a given harness. Any other kind launches the system document picker.
 * ConnectAction and HarnessItemClick pass it to resolveTrusted as the follow-up step. The two
 * constructors differ only in which argument lands in first and second, so each kind needs the
 * matching argument order, or the casts in invoke throw ClassCastException.
 */
package app.discovery;

import android.content.Intent;

import io.github.sayach.dshmobile.MainActivity;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ActionTask implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public ActionTask(MainActivity activity, Object endpoint, int i) {
        this.kind = i;
        this.first = activity;
        this.second = endpoint;
    }

    public ActionTask(Object harness, Object activity, int i) {
        this.kind = i;
        this.second = harness;
        this.first = activity;
    }

    @Override
    public final Object invoke() {
        Object obj = this.first;
        Object obj2 = this.second;
        switch (this.kind) {
            case 0:
                ConnectionMode lan = ConnectionMode.LAN;
                ConnectionMode connectionMode = (ConnectionMode) obj2;
                MainActivity mainActivity = (MainActivity) obj;
                // Any mode other than LAN, including null, takes the remote layout.
                if (connectionMode == lan) {
                    mainActivity.showLanMode();
                } else {
                    mainActivity.showRemoteMode();
                }
                return Unit.INSTANCE;
            case 1:
                Endpoint endpoint = (Endpoint) obj2;
                MainActivity mainActivity3 = (MainActivity) obj;
                mainActivity3.getClass();
                // The harness gets a fixed display name and an empty link. The false flag matches
                // ConnectAction's gateway path, while its pairing-link path passes true.
                mainActivity3.openHarness(new HarnessInfo("DeepSeek Harness", endpoint, ""), "", false);
                return Unit.INSTANCE;
            case 2:
                MainActivity.connectHarness((MainActivity) obj, (HarnessInfo) obj2);
                return Unit.INSTANCE;
            default:
                // In this branch, first holds the JSON options and second holds the pending file
                // chooser request.
                FileChooserRequest req = (FileChooserRequest) obj2;
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                String optString = ((JSONObject) obj).optString("accept", "*/*");
                String type = StringsKt.isBlank(optString) ? "*/*" : optString;
                intent.setType(type);
                Intent chooser = Intent.createChooser(intent, "Choose file");
                // The pick comes back to that activity's onActivityResult under request code 5101,
                // so the result handler must check the same code.
                req.activity.startActivityForResult(chooser, 5101);
                return Unit.INSTANCE;
        }
    }
}
