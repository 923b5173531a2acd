/*
 * Immutable record of a download waiting for the user to pick a destination. It holds the source
 * URL, user agent, MIME type, file name and optional CA certificate bytes.
 */
package app.discovery;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class PendingDownload {
    public final byte[] caCertificate;
    public final String filename;
    public final String mimeType;
    public final String url;
    public final String userAgent;

    public PendingDownload(String url, String userAgent, String mimeType, String filename, byte[] caCertificate) {
        this.url = url;
        this.userAgent = userAgent;
        this.mimeType = mimeType;
        this.filename = filename;
        this.caCertificate = caCertificate;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingDownload)) {
            return false;
        }
        PendingDownload pendingDownload = (PendingDownload) obj;
        // The certificate goes through areEqual, which falls back to array equals, meaning
        // reference identity. Two records holding separate arrays with the same bytes therefore
        // compare unequal.
        return Intrinsics.areEqual(this.url, pendingDownload.url) && Intrinsics.areEqual(this.userAgent, pendingDownload.userAgent) && Intrinsics.areEqual(this.mimeType, pendingDownload.mimeType) && Intrinsics.areEqual(this.filename, pendingDownload.filename) && Intrinsics.areEqual(this.caCertificate, pendingDownload.caCertificate);
    }

    @Override
    public final int hashCode() {
        // userAgent and caCertificate may be null and then add 0. url, mimeType and filename are
        // dereferenced directly, so they must be non-null.
        int hashCode = this.url.hashCode() * 31;
        String agent = this.userAgent;
        int hashCode2 = (this.filename.hashCode() + ((this.mimeType.hashCode() + ((hashCode + (agent == null ? 0 : agent.hashCode())) * 31)) * 31)) * 31;
        byte[] certificate = this.caCertificate;
        // The certificate hash uses the array's contents.
        return hashCode2 + (certificate != null ? Arrays.hashCode(certificate) : 0);
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the certificate bytes, or "null" when there are none.
        return "PendingDownload(url=" + this.url + ", userAgent=" + this.userAgent + ", mimeType=" + this.mimeType + ", filename=" + this.filename + ", caCertificate=" + Arrays.toString(this.caCertificate) + ")";
    }
}
