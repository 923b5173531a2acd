/*
 * Immutable value that pairs a connection mode, an origin endpoint and a trusted session, with
 * equality and hashing over all three.
 */
package app.discovery;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionRestoreTarget {
    public final TrustedSession credential;
    public final ConnectionMode mode;
    public final Endpoint origin;

    public ConnectionRestoreTarget(ConnectionMode connectionMode, Endpoint endpoint, TrustedSession trustedSession) {
        this.mode = connectionMode;
        this.origin = endpoint;
        this.credential = trustedSession;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionRestoreTarget)) {
            return false;
        }
        ConnectionRestoreTarget connectionRestoreTarget = (ConnectionRestoreTarget) obj;
        // mode is compared with ==, so by reference. origin and credential use areEqual, which
        // tolerates nulls.
        return this.mode == connectionRestoreTarget.mode && Intrinsics.areEqual(this.origin, connectionRestoreTarget.origin) && Intrinsics.areEqual(this.credential, connectionRestoreTarget.credential);
    }

    @Override
    public final int hashCode() {
        // Uses the usual multiply-by-31 combination. hashCode is called on every field directly,
        // so a null field would throw here even though equals would accept it.
        return this.credential.hashCode() + ((this.origin.hashCode() + (this.mode.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ConnectionRestoreTarget(mode=" + this.mode + ", origin=" + this.origin + ", credential=" + this.credential + ")";
    }
}
