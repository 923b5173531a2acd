package app.discovery;

import io.github.sayach.dshmobile.MainActivity;

public final class ActivityAction extends k.d_2 implements j.a_2 {
    public final int actionId;

    public ActivityAction(int arity, Object receiver, Class owner, String name, String signature, int actionId) {
        super(arity, receiver, owner, name, signature);
        this.actionId = actionId;
    }

    @Override
    public final Object a() {
        switch (this.actionId) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.b_3;
                mainActivity.reconnect();
                return b.f_2.c;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.b_3;
                mainActivity2.startDiscovery();
                return b.f_2.c;
            case 2:
                MainActivity mainActivity3 = (MainActivity) this.b_3;
                mainActivity3.changeGateway();
                return b.f_2.c;
            default:
                MainActivity mainActivity4 = (MainActivity) this.b_3;
                mainActivity4.changeGateway();
                return b.f_2.c;
        }
    }
}
