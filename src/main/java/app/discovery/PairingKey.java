/*
 * Holds a pairing key's instance id and token, with value equality over both fields.
 */
package app.discovery;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class PairingKey {
    /**
     * Accepts dsh1.<64 lowercase hex characters>.<43 letters, digits, underscores or hyphens>.
     * Group 1 is the instance id and group 2 the token.
     */
    public static final Regex PATTERN = new Regex("^dsh1\\.([a-f0-9]{64})\\.([A-Za-z0-9_-]{43})$");
    public final String instanceId;
    public final String token;

    public PairingKey(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "instanceId");
        Intrinsics.checkNotNullParameter(str2, "token");
        this.instanceId = str;
        this.token = str2;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PairingKey)) {
            return false;
        }
        PairingKey pairingKey = (PairingKey) obj;
        return Intrinsics.areEqual(instanceId, pairingKey.instanceId) && Intrinsics.areEqual(token, pairingKey.token);
    }

    public int hashCode() {
        // Combines both fields as 31 * instanceId hash + token hash, consistent with equals.
        return token.hashCode() + (instanceId.hashCode() * 31);
    }

    public String toString() {
        return "PairingKey(instanceId=" + instanceId + ", token=" + token + ")";
    }
}
