package app.discovery;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Probes one host in the prefix on port 3443 and returns a HarnessInfo, or null for any mismatch
 * or error.
 */
public final class DiscoveryCallable implements Callable {

    public final AtomicBoolean cancelled;
    public final AddressPrefix endpoint;
    public final int hostOctet;

    public DiscoveryCallable(AtomicBoolean atomicBoolean, AddressPrefix addressPrefix, int i) {
        this.cancelled = atomicBoolean;
        this.endpoint = addressPrefix;
        this.hostOctet = i;
    }

    @Override // java.util.concurrent.Callable
    public Object call() {
        Object obFrom;
        AtomicBoolean atomicBoolean = cancelled;
        // A null cancelled flag means the probe is never cancelled.
        if (atomicBoolean == null || !atomicBoolean.get()) {
            AddressPrefix addressPrefix = endpoint;
            String str = addressPrefix.a + "." + addressPrefix.b + "." + addressPrefix.c + "." + hostOctet;
            Endpoint endpointParseEndpoint = Network.parseEndpoint("https://" + str + ":3443");
            if (endpointParseEndpoint != null) {
                try {
                    // The response body is read with a limit of 8192.
                    JSONObject jSONObject = new JSONObject(new String(Network.fetch(endpointParseEndpoint, "/mobile-access/discovery", 8192), o.a_2.a));
                    // Exactly five fields are expected, with protocol 1.
                    if (jSONObject.length() != 5 || jSONObject.optInt("protocol") != 1) {
                        return null;
                    }
                    String strOptString = jSONObject.optString("instanceId");
                    String strOptString2 = jSONObject.optString("deviceName");
                    String strOptString3 = jSONObject.optString("origin");
                    k.e_2.d(strOptString3, "optString(...)");
                    Endpoint endpointParseEndpoint2 = Network.parseEndpoint(strOptString3);
                    // The advertised origin must equal the probed endpoint and report the same
                    // port, so a host cannot name a different address.
                    if (endpointParseEndpoint2 == null || !Discovery.INSTANCE_ID_PATTERN.a(strOptString) || strOptString2 == null || o.l_2.B(strOptString2) || strOptString2.length() > 63 || !endpointParseEndpoint2.equals(endpointParseEndpoint) || jSONObject.optInt("port") != endpointParseEndpoint.port) {
                        return null;
                    }
                    obFrom = new HarnessInfo(strOptString2, endpointParseEndpoint, strOptString);
                } catch (Throwable th) {
                    obFrom = new b.c_2(th);
                }
                if (obFrom instanceof b.c_2) {
                    return null;
                }
                return (HarnessInfo) obFrom;
            }
        }
        return null;
    }
}
