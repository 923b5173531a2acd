package app.discovery;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Probes one host in the prefix on port 3443 and returns a HarnessInfo, or null for any mismatch
 * or error.
 */
public final class DiscoveryCallable implements Callable {

    public final AtomicBoolean cancelled;
    public final LocalSubnet endpoint;
    public final int hostOctet;

    public DiscoveryCallable(AtomicBoolean atomicBoolean, LocalSubnet addressPrefix, int i) {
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
            LocalSubnet addressPrefix = endpoint;
            String str = addressPrefix.first + "." + addressPrefix.second + "." + addressPrefix.third + "." + hostOctet;
            Endpoint endpointParseEndpoint = TlsUtils.parseOriginUri("https://" + str + ":3443");
            if (endpointParseEndpoint != null) {
                try {
                    // The response body is read with a limit of 8192.
                    JSONObject jSONObject = new JSONObject(new String(TlsUtils.downloadBootstrap(endpointParseEndpoint, "/mobile-access/discovery", 8192), Charsets.UTF_8));
                    // Exactly five fields are expected, with protocol 1.
                    if (jSONObject.length() != 5 || jSONObject.optInt("protocol") != 1) {
                        return null;
                    }
                    String strOptString = jSONObject.optString("instanceId");
                    String strOptString2 = jSONObject.optString("deviceName");
                    String strOptString3 = jSONObject.optString("origin");
                    Intrinsics.checkNotNullExpressionValue(strOptString3, "optString(...)");
                    Endpoint endpointParseEndpoint2 = TlsUtils.parseOriginUri(strOptString3);
                    // The advertised origin must equal the probed endpoint and report the same
                    // port, so a host cannot name a different address.
                    if (endpointParseEndpoint2 == null || !Discovery.INSTANCE_ID_PATTERN.matches(strOptString) || strOptString2 == null || StringsKt.isBlank(strOptString2) || strOptString2.length() > 63 || !endpointParseEndpoint2.equals(endpointParseEndpoint) || jSONObject.optInt("port") != endpointParseEndpoint.port) {
                        return null;
                    }
                    obFrom = new HarnessInfo(strOptString2, endpointParseEndpoint, strOptString);
                } catch (Throwable th) {
                    obFrom = new Result.Failure(th);
                }
                if (obFrom instanceof Result.Failure) {
                    return null;
                }
                return (HarnessInfo) obFrom;
            }
        }
        return null;
    }
}
