/*
 * Button actions written as Function1 callbacks on the activity. Modes 0 and 2 open ScanActivity
 * once camera permission is held, mode 1 resets the activity, and any other mode starts LAN or
 * remote pairing. Each branch throws on a null button and otherwise returns Unit.
 */
package app.discovery;

import android.content.Intent;
import android.widget.Button;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.ScanActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class ButtonConfigurer implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public ButtonConfigurer(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        MainActivity activity = this.activity;
        int mode = this.mode;
        Button button = (Button) value;
        switch (mode) {
            case 0:
                {
                    Intrinsics.checkNotNullParameter(button, "$this$primaryButton");
                    // Ask for the camera first; the scanner opens once permission is granted
                    if (activity.checkSelfPermission("android.permission.CAMERA") != 0) {
                        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 4103);
                    } else {
                        // The scanner's result returns to the activity's onActivityResult under
                        // request code 4106.
                        activity.startActivityForResult(new Intent(activity, ScanActivity.class), 4106);
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    Intrinsics.checkNotNullParameter(button, "$this$secondaryButton");
                    activity.reset();
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    Intrinsics.checkNotNullParameter(button, "$this$primaryButton");
                    // Mode 2 uses the same camera check and scanner launch as mode 0.
                    if (activity.checkSelfPermission("android.permission.CAMERA") != 0) {
                        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 4103);
                    } else {
                        activity.startActivityForResult(new Intent(activity, ScanActivity.class), 4106);
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    Intrinsics.checkNotNullParameter(button, "$this$secondaryButton");
                    // Only LAN mode starts LAN pairing; REMOTE and any other mode start remote
                    // pairing.
                    if (activity.connectionMode == ConnectionMode.LAN) {
                        activity.startLanPairing();
                    } else {
                        activity.startRemotePairing();
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
