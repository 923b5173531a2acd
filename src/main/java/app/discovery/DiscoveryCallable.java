/*
 * Probes one host of a local subnet, formed from the three subnet octets plus hostOctet, for a
 * discovery document. Returns a HarnessInfo when the reply checks out, and null on cancellation, a
 * bad reply or any error. The cancellation flag is passed in, so other code holding it can stop
 * probes that have not yet started.
 */
package app.discovery;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DiscoveryCallable implements Callable {

    public final AtomicBoolean cancelled;
    public final LocalSubnet subnet;
    public final int hostOctet;

    public DiscoveryCallable(AtomicBoolean atomicBoolean, LocalSubnet subnet, int hostOctet) {
        this.cancelled = atomicBoolean;
        this.subnet = subnet;
        this.hostOctet = hostOctet;
    }

    @Override // java.util.concurrent.Callable
    public Object call() {
        Object result;
        AtomicBoolean atomicBoolean = cancelled;
        // Cancellation is checked only before the request starts; a null flag means the probe
        // always runs.
        if (atomicBoolean == null || !atomicBoolean.get()) {
            String host = subnet.first + "." + subnet.second + "." + subnet.third + "." + hostOctet;
            Endpoint endpoint = TlsUtils.parseOriginUri("https://" + host + ":3443");
            if (endpoint != null) {
                try {
                    JSONObject json = new JSONObject(new String(TlsUtils.downloadBootstrap(endpoint, "/mobile-access/discovery", 8192), Charsets.UTF_8));
                    // The reply must have exactly five keys and protocol 1; an extra or missing
                    // key rejects it.
                    if (json.length() != 5 || json.optInt("protocol") != 1) {
                        return null;
                    }
                    String instanceId = json.optString("instanceId");
                    String deviceName = json.optString("deviceName");
                    String origin = json.optString("origin");
                    Intrinsics.checkNotNullExpressionValue(origin, "optString(...)");
                    Endpoint advertised = TlsUtils.parseOriginUri(origin);
                    // The advertised origin must parse to the same endpoint that was probed, and
                    // its port must match, so a reply naming another origin is dropped. deviceName
                    // must be non-blank and at most 63 characters.
                    if (advertised == null || !Discovery.INSTANCE_ID_PATTERN.matches(instanceId) || deviceName == null || StringsKt.isBlank(deviceName) || deviceName.length() > 63 || !advertised.equals(endpoint) || json.optInt("port") != endpoint.port) {
                        return null;
                    }
                    result = new HarnessInfo(deviceName, endpoint, instanceId);
                } catch (Throwable th) {
                    result = new Result.Failure(th);
                }
                if (result instanceof Result.Failure) {
                    return null;
                }
                return (HarnessInfo) result;
            }
        }
        return null;
    }
}
