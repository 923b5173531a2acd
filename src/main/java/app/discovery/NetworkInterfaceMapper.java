package app.discovery;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * mode 0 tests whether an interface is usable; any other mode lists its addresses.
 */
public final class NetworkInterfaceMapper implements j.l_2 {

    public final int mode;

    public NetworkInterfaceMapper(int i) {
        this.mode = i;
    }

    @Override
    public final Object b(Object obj) {
        switch (mode) {
            case 0: {
                Object obFrom;
                NetworkInterface networkInterface = (NetworkInterface) obj;
                try {
                    // isUp can throw; a failure counts as unusable instead of propagating.
                    obFrom = Boolean.valueOf(networkInterface.isUp() && !networkInterface.isLoopback());
                } catch (Throwable th) {
                    obFrom = new b.c_2(th);
                }
                Boolean bool = Boolean.FALSE;
                if (obFrom instanceof b.c_2) {
                    obFrom = bool;
                }
                return (Boolean) obFrom;
            }
            default:
                NetworkInterface networkInterface2 = (NetworkInterface) obj;
                ArrayList listList = Collections.list(networkInterface2.getInetAddresses());
                k.e_2.d(listList, "list(...)");
                return new c.o_2(listList);
        }
    }
}
