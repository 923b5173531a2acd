/*
 * WebChromeClient that denies every web permission request, shows load progress in a progress bar,
 * and serves file inputs through the system open-document picker. For a file chooser it first
 * answers any earlier pending callback with null and stores the new one on the activity. It then
 * turns the page's accept list into MIME types and launches the picker with request code 4101. The
 * activity holds the callback until that result arrives, and if no picker exists the callback is
 * answered with null and cleared.
 */
package app.discovery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import io.github.sayach.dshmobile.MainActivity;
import io.github.sayach.dshmobile.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ProgressChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final ProgressBar progressBar;

    public ProgressChromeClient(ProgressBar progressBar, MainActivity mainActivity) {
        this.progressBar = progressBar;
        this.activity = mainActivity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        permissionRequest.deny();
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        ProgressBar progressBar = this.progressBar;
        progressBar.setProgress(progress);
        // The bar is shown (0, VISIBLE) only for progress 1 to 99. At 0 or 100 it is hidden (8,
        // GONE).
        progressBar.setVisibility((1 > progress || progress >= 100) ? 8 : 0);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        ValueCallback previousCallback = mainActivity.filePathCallback;
        // The earlier request is finished as cancelled before it is replaced, so it is not left
        // pending.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.filePathCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        ArrayList acceptTokens = new ArrayList();
        // An entry such as "image/png,.pdf" is split into separate tokens.
        for (String acceptType : acceptTypes) {
            acceptTokens.addAll(StringsKt.split(acceptType, new char[]{','}, false, 0));
        }
        ArrayList normalized = new ArrayList(CollectionsKt.collectionSizeOrDefault(acceptTokens, 10));
        Iterator it = acceptTokens.iterator();
        while (it.hasNext()) {
            Locale locale = Locale.ROOT;
            // Tokens are trimmed and lowercased with Locale.ROOT, so " Image/PNG" becomes
            // "image/png".
            String trimmed = StringsKt.trim((CharSequence) (String) it.next()).toString();
            String lowerCase = trimmed.toLowerCase(locale);
            normalized.add(lowerCase);
        }
        ArrayList resolved = new ArrayList();
        Iterator it2 = normalized.iterator();
        while (it2.hasNext()) {
            String token = (String) it2.next();
            String mimeType = MainActivity.MIME_TYPE_REGEX.matches(token) ? token : null;
            // Tokens like ".pdf" are file extensions
            if (mimeType == null && StringsKt.startsWith(token, '.', false)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringsKt.removePrefix(token, "."));
            }
            if (mimeType != null) {
                resolved.add(mimeType);
            }
        }
        // Duplicates are removed, and an empty result falls back to accepting any type.
        List mimeTypes = CollectionsKt.distinct(resolved);
        if (mimeTypes.isEmpty()) {
            mimeTypes = List.of("*/*");
        }
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION.
        intent.addFlags(1);
        String type = "*/*";
        if (mimeTypes.size() == 1) {
            type = (String) mimeTypes.get(0);
        }
        intent.setType(type);
        if (mimeTypes.size() > 1) {
            intent.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeTypes.toArray(new String[0]));
        }
        // Mode 1 is MODE_OPEN_MULTIPLE.
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", fileChooserParams.getMode() == 1);
        try {
            mainActivity.startActivityForResult(Intent.createChooser(intent, mainActivity.getString(R.string.choose_file)), 4101);
            // Returning true tells the WebView that the callback will be answered later, from the
            // activity result.
            return true;
        } catch (ActivityNotFoundException unused) {
            ValueCallback pendingCallback = mainActivity.filePathCallback;
            if (pendingCallback != null) {
                pendingCallback.onReceiveValue(null);
            }
            mainActivity.filePathCallback = null;
            // The callback is already answered with null, and false reports that no chooser was
            // shown.
            return false;
        }
    }
}
