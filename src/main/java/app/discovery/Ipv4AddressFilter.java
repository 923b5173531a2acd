/*
 * Acts as a predicate that keeps only IPv4 addresses, and also offers a name lookup for
 * ConnectionMode.
 */
package app.discovery;

import java.net.Inet4Address;
import java.util.Iterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class Ipv4AddressFilter implements Function1 {
    public static final Ipv4AddressFilter INSTANCE = new Ipv4AddressFilter();

    /**
     * Searches the entries linearly for an exact name match. Returns null for an unknown or null
     * name, where Enum.valueOf would throw.
     */
    public static ConnectionMode valueOf(String str) {
        Object next;
        Iterator it = ConnectionMode.getEntries().iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (Intrinsics.areEqual(((ConnectionMode) next).name(), str)) {
                break;
            }
        }
        return (ConnectionMode) next;
    }

    @Override
    public Object invoke(Object obj) {
        return obj instanceof Inet4Address;
    }
}
