/*
 * Handles a WebView download request. URLs that do not match the endpoint's origin are blocked.
 * Otherwise it normalises the MIME type, builds a sanitised file name and stores a PendingDownload
 * on the activity. It then opens the system create-document picker with request code 4102, and the
 * PendingDownload carries the URL, user agent, type, name and CA certificate bytes to whatever
 * handles that result. If no picker is available, the pending download is dropped and a failure
 * message is shown.
 */
package app.discovery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

import java.util.regex.Pattern;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;
    public final byte[] caCertificate;
    public final Endpoint hostFilter;

    public DownloadStartListener(MainActivity mainActivity, Endpoint endpoint, byte[] caCertificate) {
        this.activity = mainActivity;
        this.hostFilter = endpoint;
        this.caCertificate = caCertificate;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String mimeType;
        MainActivity mainActivity = this.activity;
        if (!TlsUtils.matchesOrigin(url, this.hostFilter)) {
            mainActivity.showMessage(R.string.download_blocked);
            return;
        }
        // Example: "text/csv; charset=utf-8" becomes "text/csv". A null type, or one that fails
        // MIME_TYPE_REGEX, falls back to application/octet-stream.
        if (mimetype != null) {
            String baseType = mimetype;
            // Drop parameters such as "; charset=..."
            int separator = mimetype.indexOf(';');
            if (separator != -1) {
                baseType = mimetype.substring(0, separator);
            }
            mimeType = StringsKt.trim((CharSequence) baseType).toString();
            if (!MainActivity.MIME_TYPE_REGEX.matches(mimeType)) {
                mimeType = "application/octet-stream";
            }
        } else {
            mimeType = "application/octet-stream";
        }
        String guessFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        Regex unsafeChars = MainActivity.UNSAFE_FILENAME_REGEX;
        // Each character matched by UNSAFE_FILENAME_REGEX becomes an underscore.
        String replaceAll = unsafeChars.toPattern().matcher(guessFileName).replaceAll("_");
        // Trim spaces and dots from both ends
        int start = 0;
        int end = replaceAll.length() - 1;
        boolean startFound = false;
        // First moves start past leading spaces and dots, then moves end back past trailing ones.
        // Example: " .report.pdf.. " becomes "report.pdf". A name made only of these characters
        // ends with start past end, giving an empty string.
        while (start <= end) {
            char ch = replaceAll.charAt(!startFound ? start : end);
            boolean trimmable = ch == ' ' || ch == '.';
            if (!startFound) {
                if (!trimmable) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!trimmable) {
                    break;
                }
                end--;
            }
        }
        String trimmed = replaceAll.subSequence(start, end + 1).toString();
        // Caps the name at 128 characters.
        String substring = trimmed.substring(0, 128 <= trimmed.length() ? 128 : trimmed.length());
        // An empty result, such as from a name of only dots, gets a fixed fallback name.
        if (substring.length() == 0) {
            substring = "dsh-download";
        }
        byte[] certificate = this.caCertificate;
        // Stored before the picker opens, so the result for request 4102 can find it. A newer
        // download replaces any earlier pending one.
        mainActivity.pendingDownload = new PendingDownload(url, userAgent, mimeType, substring, certificate);
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeType);
        PendingDownload pendingDownload = mainActivity.pendingDownload;
        intent.putExtra("android.intent.extra.TITLE", pendingDownload != null ? pendingDownload.filename : null);
        try {
            mainActivity.startActivityForResult(Intent.createChooser(intent, mainActivity.getString(R.string.choose_download_destination)), 4102);
        } catch (ActivityNotFoundException unused) {
            // Clearing it here prevents a later unrelated result from using stale download
            // details.
            mainActivity.pendingDownload = null;
            mainActivity.showMessage(R.string.download_failed);
        }
    }
}
