package app.discovery;

import io.github.sayach.dshmobile.MainActivity;

import java.util.Iterator;

import base.Failure;
import collections.EmptyCollection;
import functions.Task;
import runtime.Checks;
import runtime.Holder;

/**
 * Finds a working endpoint for a trusted session off the UI thread, then posts the outcome back to
 * the UI.
 */
public final class HarnessResolver implements Runnable {
    public final MainActivity activity;
    public final Task callback;
    public final TrustedSession session;
    public final Endpoint target;

    public HarnessResolver(Endpoint target, MainActivity activity, TrustedSession trusted, Task callback) {
        this.target = target;
        this.activity = activity;
        this.session = trusted;
        this.callback = callback;
    }

    @Override
    public final void run() {
        TrustedSession trustedSession = this.session;
        Holder companion = MainActivity.companion;
        Holder endpointRef = new Holder();
        Endpoint target = this.target;
        endpointRef.value = target;
        Object result;
        try {
            // Errors are caught and turned into a Failure, so a network error is treated like a
            // missing reply.
            result = Network.requestInfo(target, trustedSession.token, trustedSession.certificate);
        } catch (Throwable th) {
            result = new Failure(th);
        }
        boolean failed = result instanceof Failure;
        PairingInfo pairing = null;
        PairingInfo pairingInfo = (PairingInfo) (failed ? null : result);
        // A reply from a different harness id counts as no reply.
        if (!Checks.areEqual(pairingInfo != null ? pairingInfo.harnessId : null, trustedSession.harnessId)) {
            pairingInfo = null;
        }
        MainActivity mainActivity = this.activity;
        // Only in LAN mode is a fresh discovery scan tried after the first request fails.
        if (pairingInfo == null && mainActivity.connectionMode == ConnectionMode.LAN) {
            Object discovered;
            try {
                discovered = Discovery.scan(mainActivity, null, 6);
            } catch (Throwable th2) {
                discovered = new Failure(th2);
            }
            EmptyCollection empty = EmptyCollection.INSTANCE;
            Iterator it = ((Iterable) (discovered instanceof Failure ? empty : discovered)).iterator();
            // Take the discovered harness with the trusted id only if exactly one matches.
            boolean found = false;
            Object match = null;
            String harnessId;
            // Zero matches or two or more matches both leave match null; exactly one match is
            // kept.
            while (true) {
                boolean hasNext = it.hasNext();
                harnessId = trustedSession.harnessId;
                if (hasNext) {
                    Object next = it.next();
                    if (!((HarnessInfo) next).id.equals(harnessId)) {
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
                match = null;
                break;
            }
            HarnessInfo harnessInfo = (HarnessInfo) match;
            if (harnessInfo != null) {
                Endpoint endpoint = harnessInfo.endpoint;
                // The ref is updated before the retry so the UI callback gets the endpoint that
                // was tried last.
                endpointRef.value = endpoint;
                Object retry;
                try {
                    retry = Network.requestInfo(endpoint, trustedSession.token, trustedSession.certificate);
                } catch (Throwable th3) {
                    retry = new Failure(th3);
                }
                PairingInfo pairingInfo2 = (PairingInfo) (retry instanceof Failure ? null : retry);
                if (pairingInfo2 != null && pairingInfo2.harnessId.equals(harnessId)) {
                    pairing = pairingInfo2;
                }
            } else {
                pairing = pairingInfo;
            }
        } else {
            pairing = pairingInfo;
        }
        MainActivity mainActivity2 = this.activity;
        // Pairing may be null here; the UI side must handle a failed resolve.
        mainActivity2.runOnUiThread(new UiPoster(mainActivity2, pairing, this.callback, endpointRef, trustedSession, 2));
    }
}
