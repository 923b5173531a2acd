/*
 * Maps a network interface in one of two ways, chosen by mode. Mode 0 tests whether the interface
 * is usable, meaning up and not loopback. Any other mode turns it into a sequence of its
 * addresses.
 */
package app.discovery;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkInterfaceMapper implements Function1 {

    public final int mode;

    public NetworkInterfaceMapper(int i) {
        this.mode = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0: {
                Object obFrom;
                NetworkInterface networkInterface = (NetworkInterface) obj;
                try {
                    // isUp and isLoopback can throw SocketException; a failure becomes false, so
                    // the interface is simply treated as unusable.
                    obFrom = Boolean.valueOf(networkInterface.isUp() && !networkInterface.isLoopback());
                } catch (Throwable th) {
                    obFrom = new Result.Failure(th);
                }
                Boolean bool = Boolean.FALSE;
                if (obFrom instanceof Result.Failure) {
                    obFrom = bool;
                }
                return (Boolean) obFrom;
            }
            default:
                NetworkInterface networkInterface2 = (NetworkInterface) obj;
                // Collections.list copies the addresses into a list here, so the returned sequence
                // reflects the interface at call time.
                ArrayList listList = Collections.list(networkInterface2.getInetAddresses());
                Intrinsics.checkNotNullExpressionValue(listList, "list(...)");
                return CollectionsKt.asSequence(listList);
        }
    }
}
