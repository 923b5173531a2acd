package app.discovery;

import java.net.Inet4Address;

public final class Ipv4AddressFilter implements j.l_2 {
    public static final Ipv4AddressFilter INSTANCE = new Ipv4AddressFilter();

    /**
     * Returns null for an unknown name instead of throwing like Enum.valueOf; matching is exact
     * and case-sensitive.
     */
    public static ConnectionMode valueOf(String str) {
        Object next;
        c.a_2 it = new c.a_2(ConnectionMode.ENTRIES);
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (k.e_2.a(((ConnectionMode) next).name(), str)) {
                break;
            }
        }
        return (ConnectionMode) next;
    }

    @Override
    public Object b(Object obj) {
        // Used as a predicate that keeps only IPv4 addresses.
        return obj instanceof Inet4Address;
    }
}
