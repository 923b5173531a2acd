/*
 * Handles the outcome of resolving one NSD service. It reads the service's TXT attributes, builds
 * a HarnessInfo when they check out, and stores it under its instance id in the shared results
 * map. On failure and on success alike, it clears resolveInProgress and then calls the function in
 * resolveNext, so that function runs after every resolve. Malformed attributes or an exception
 * only drop that one service.
 */
package app.discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ServiceResolveListener implements NsdManager.ResolveListener {

    public final AtomicBoolean resolveInProgress;
    public final Ref.ObjectRef resolveNext;
    public final ConcurrentHashMap results;

    public ServiceResolveListener(AtomicBoolean atomicBoolean, Ref.ObjectRef bVar, ConcurrentHashMap concurrentHashMap) {
        this.resolveInProgress = atomicBoolean;
        this.resolveNext = bVar;
        this.results = concurrentHashMap;
    }

    @Override // android.net.nsd.NsdManager.ResolveListener
    public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        // Cleared before resolveNext is called, so the next step sees no resolve in progress; a
        // failed service adds nothing to results.
        resolveInProgress.set(false);
        ((Function0) resolveNext.element).invoke();
    }

    @Override // android.net.nsd.NsdManager.ResolveListener
    public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
        Object obFrom;
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        try {
            byte[] bArr = (byte[]) nsdServiceInfo.getAttributes().get("protocol");
            Integer protocol = null;
            // A missing protocol attribute leaves protocol null, which rejects the service below.
            if (bArr != null) {
                // Parses the text as a decimal int; anything else leaves protocol null
                String text = new String(bArr, Charsets.UTF_8);
                int length = text.length();
                // The labelled block is left early for empty text, a lone sign, a non-digit or
                // overflow, leaving protocol null. Example: for "1", result becomes 0*10 - 1 = -1
                // and protocol is -(-1) = 1; "+" alone and "1a" give null.
                parse:
                if (length != 0) {
                    char first = text.charAt(0);
                    // The negative accumulator may reach -2147483647 for a positive number, or
                    // Integer.MIN_VALUE when a minus sign is present.
                    int limit = -2147483647;
                    int index;
                    boolean negative;
                    if (first < '0') {
                        if (length == 1) {
                            break parse;
                        }
                        if (first == '+') {
                            negative = false;
                            index = 1;
                        } else if (first == '-') {
                            limit = Integer.MIN_VALUE;
                            negative = true;
                            index = 1;
                        } else {
                            break parse;
                        }
                    } else {
                        negative = false;
                        index = 0;
                    }
                    // Digits are accumulated as a negative number to cover the whole int range
                    int result = 0;
                    int limitBeforeMultiply = -59652323;
                    while (index < length) {
                        int digit = Character.digit((int) text.charAt(index), 10);
                        if (digit < 0) {
                            break parse;
                        }
                        // Once result passes the first threshold, the threshold is tightened a
                        // single time to limit / 10. Passing that one too means the next multiply
                        // could overflow, so parsing stops.
                        if (result < limitBeforeMultiply) {
                            if (limitBeforeMultiply != -59652323) {
                                break parse;
                            }
                            limitBeforeMultiply = limit / 10;
                            if (result < limitBeforeMultiply) {
                                break parse;
                            }
                        }
                        int multiplied = result * 10;
                        // Checks that result * 10 - digit stays at or above limit before
                        // subtracting, so overflow is refused rather than wrapped.
                        if (multiplied < limit + digit) {
                            break parse;
                        }
                        result = multiplied - digit;
                        index++;
                    }
                    // A negative input keeps the accumulator as it is; a positive input is flipped
                    // back.
                    protocol = negative ? result : -result;
                }
            }
            byte[] bArr2 = (byte[]) nsdServiceInfo.getAttributes().get("instanceId");
            String str = bArr2 != null ? new String(bArr2, Charsets.UTF_8) : null;
            // A missing instanceId becomes empty text, which must still pass INSTANCE_ID_PATTERN
            // below.
            if (str == null) {
                str = "";
            }
            Charset charset = Charsets.UTF_8;
            byte[] bArr3 = (byte[]) nsdServiceInfo.getAttributes().get("deviceName");
            String str2 = bArr3 != null ? new String(bArr3, charset) : null;
            obFrom = null;
            // deviceName must be present, not rejected by isBlank and at most 63 characters.
            String str3 = str2 != null && !StringsKt.isBlank(str2) && str2.length() <= 63 ? str2 : null;
            if (str3 != null) {
                byte[] bArr4 = (byte[]) nsdServiceInfo.getAttributes().get("origin");
                String str4 = bArr4 != null ? new String(bArr4, charset) : null;
                Endpoint endpointParseEndpoint = TlsUtils.parseOriginUri(str4 != null ? str4 : "");
                // Requires a parsable origin, protocol 1, an instance id matching the pattern, and
                // an origin port equal to the port NSD resolved.
                if (endpointParseEndpoint != null && protocol != null && protocol.intValue() == 1 && Discovery.INSTANCE_ID_PATTERN.matches(str) && endpointParseEndpoint.port == nsdServiceInfo.getPort()) {
                    obFrom = new HarnessInfo(str3, endpointParseEndpoint, str);
                }
            }
        } catch (Throwable th) {
            obFrom = new Result.Failure(th);
        }
        // An exception while reading attributes drops this service without skipping the steps
        // below.
        HarnessInfo harnessInfo = (HarnessInfo) (obFrom instanceof Result.Failure ? null : obFrom);
        if (harnessInfo != null) {
            // Results are keyed by instanceId, so a later resolve of the same instance replaces
            // the earlier entry.
            String str5 = harnessInfo.instanceId;
            ConcurrentHashMap concurrentHashMap = results;
            concurrentHashMap.put(str5, harnessInfo);
        }
        // Cleared only after the result is stored, then resolveNext is called to continue.
        resolveInProgress.set(false);
        ((Function0) resolveNext.element).invoke();
    }
}
