/*
 * Wraps one of the activity's methods as a Kotlin no-argument function. The action id picks
 * reconnect (0), startDiscovery (1) or changeGateway (2 and any other id), each called on the
 * receiver cast to MainActivity, and every branch returns Unit.
 */
package app.discovery;

import io.github.sayach.dshmobile.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ActivityAction extends FunctionReferenceImpl implements Function0 {
    public final int actionId;

    /**
     * The receiver must be a MainActivity, or invoke fails with a ClassCastException. The
     * superclass always gets 0 as its last argument.
     */
    public ActivityAction(int arity, Object receiver, Class owner, String name, String signature, int actionId) {
        super(arity, receiver, owner, name, signature, 0);
        this.actionId = actionId;
    }

    @Override
    public final Object invoke() {
        switch (this.actionId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.receiver;
                mainActivity.reconnect();
                return Unit.INSTANCE;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.receiver;
                mainActivity2.startDiscovery();
                return Unit.INSTANCE;
            case 2:
                MainActivity mainActivity3 = (MainActivity) this.receiver;
                mainActivity3.changeGateway();
                return Unit.INSTANCE;
            // Ids 3 and above behave exactly like id 2.
            default:
                MainActivity mainActivity4 = (MainActivity) this.receiver;
                mainActivity4.changeGateway();
                return Unit.INSTANCE;
        }
    }
}
