/*
 * Bundles several small actions behind one Function0, so a single class can serve as each of these
 * callbacks. The integer kind picks the branch, and target is cast to whatever that branch needs.
 * Kinds 0 and 1 build a TrustStore for the activity, 2 and 3 switch the connection mode, 4 shows a
 * message, 5 returns preferences, and any other kind opens a camera chooser.
 */
package app.discovery;

import android.content.Intent;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActionSupplier implements Function0 {
  public final int kind;
  public final Object target;

  public ActionSupplier(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke() {
    Object target = this.target;
    // kind selects the action; target is the object that action works on
    switch (kind) {
      case 0:
        return new TrustStore((MainActivity) target, "lan");
      case 1:
        return new TrustStore((MainActivity) target, "remote");
      case 2:
        ConnectionMode mode = ConnectionMode.LAN;
        MainActivity activity = (MainActivity) target;
        activity.switchMode(mode);
        return Unit.INSTANCE;
      case 3:
        mode = ConnectionMode.REMOTE;
        ((MainActivity) target).switchMode(mode);
        return Unit.INSTANCE;
      case 4:
        ((MainActivity) target).showMessage(R.string.blocked_navigation);
        return Unit.INSTANCE;
      case 5:
        return ((MainActivity) target).getSharedPreferences("dsh_mobile", 0);
      default:
        // Any kind outside 0 to 5 lands here, so target must be a FileChooserRequest or the cast
        // throws.
        FileChooserRequest request = (FileChooserRequest) target;
        Intent intent = Intent.createChooser(new Intent("android.media.action.IMAGE_CAPTURE"), "Take photo");
        request.activity.startActivityForResult(intent, 5102);
        return Unit.INSTANCE;
    }
  }
}
