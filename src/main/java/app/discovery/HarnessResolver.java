/*
 * Tries to renew a trusted session off the UI thread, then posts the outcome back with
 * runOnUiThread. It first tries the expected endpoint and, in LAN mode, a harness found again by
 * scanning. Each network step is wrapped, so a thrown exception becomes a kotlin Result.Failure
 * and counts as no answer. A renewal counts only when the returned instanceId equals the session's
 * harnessId, so a different harness at the same address is rejected. The final PairResponse, or
 * null, goes to a BackgroundTask along with the callback and the endpoint last tried.
 */
package app.discovery;

import io.github.sayach.dshmobile.MainActivity;

import java.util.Iterator;

import kotlin.Result.Failure;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class HarnessResolver implements Runnable {
    public final MainActivity activity;
    public final Function0 callback;
    public final TrustedSession session;
    public final Endpoint target;

    public HarnessResolver(Endpoint target, MainActivity activity, TrustedSession trusted, Function0 callback) {
        this.target = target;
        this.activity = activity;
        this.session = trusted;
        this.callback = callback;
    }

    @Override
    public final void run() {
        TrustedSession trustedSession = this.session;
        // endpointRef is a mutable holder, so the UI step receives whichever endpoint was tried
        // last: the original target or the rediscovered one.
        Ref.ObjectRef endpointRef = new Ref.ObjectRef();
        Endpoint target = this.target;
        endpointRef.element = target;
        Object result;
        try {
            result = TlsUtils.renewSession(target, trustedSession.token, trustedSession.certificate);
        } catch (Throwable th) {
            result = new Failure(th);
        }
        boolean failed = result instanceof Failure;
        PairResponse pairing = null;
        PairResponse pairingInfo = (PairResponse) (failed ? null : result);
        if (!Intrinsics.areEqual(pairingInfo != null ? pairingInfo.instanceId : null, trustedSession.harnessId)) {
            pairingInfo = null;
        }
        MainActivity mainActivity = this.activity;
        // Rediscovery is only attempted in LAN mode. In remote mode a failed renewal goes to the
        // UI step as null.
        if (pairingInfo == null && mainActivity.connectionMode == ConnectionMode.LAN) {
            Object discovered;
            try {
                discovered = Discovery.scan(mainActivity, null, 6);
            } catch (Throwable th2) {
                discovered = new Failure(th2);
            }
            EmptyList empty = EmptyList.INSTANCE;
            // A failed scan is treated as an empty list, which ends with no match.
            Iterator it = ((Iterable) (discovered instanceof Failure ? empty : discovered)).iterator();
            // Take the discovered harness with the trusted id only if exactly one matches.
            boolean found = false;
            Object match = null;
            String harnessId;
            while (true) {
                boolean hasNext = it.hasNext();
                harnessId = trustedSession.harnessId;
                if (hasNext) {
                    Object next = it.next();
                    if (!((HarnessInfo) next).instanceId.equals(harnessId)) {
                        continue;
                    }
                    if (!found) {
                        found = true;
                        match = next;
                        continue;
                    }
                } else if (found) {
                    break;
                }
                // Reached when the list ends with no match, or when a second match shows up. Two
                // harnesses with the same id are both rejected and the result is null.
                match = null;
                break;
            }
            HarnessInfo harnessInfo = (HarnessInfo) match;
            if (harnessInfo != null) {
                Endpoint endpoint = harnessInfo.endpoint;
                // The endpoint is switched before the retry, so even a failed retry reports the
                // discovered endpoint.
                endpointRef.element = endpoint;
                Object retry;
                try {
                    retry = TlsUtils.renewSession(endpoint, trustedSession.token, trustedSession.certificate);
                } catch (Throwable th3) {
                    retry = new Failure(th3);
                }
                PairResponse pairingInfo2 = (PairResponse) (retry instanceof Failure ? null : retry);
                if (pairingInfo2 != null && pairingInfo2.instanceId.equals(harnessId)) {
                    pairing = pairingInfo2;
                }
            } else {
                // With no unique match the result is pairingInfo, which is always null on this
                // path.
                pairing = pairingInfo;
            }
        } else {
            pairing = pairingInfo;
        }
        MainActivity mainActivity2 = this.activity;
        // pairing may be null here. The trailing 2 selects BackgroundTask's mode.
        mainActivity2.runOnUiThread(new BackgroundTask(mainActivity2, pairing, this.callback, endpointRef, trustedSession, 2));
    }
}
