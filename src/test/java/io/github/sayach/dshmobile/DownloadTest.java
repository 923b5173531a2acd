/*
 * Tests the WebView's download listener while a stub harness page is open. A same-origin download
 * starts a create-document chooser built from the download's headers. Once the chooser returns a
 * document Uri, the app fetches the file and writes it there, ending with a toast; another origin
 * or a refused fetch ends in a different toast. Setup pairs and builds the report URL on the
 * paired origin.
 */
package io.github.sayach.dshmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Download a file of the harness page into a chosen document. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity activity;
    private String report;

    @Before
    public void openThePage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.openPaired(activity);
        report = activity.endpoint.url() + "/files/report.txt";
    }

    @Test
    public void downloadsIntoTheChosenDocument() {
        IntentForResult chooser = startDownload(report);
        // 4102 is the request code for the document chooser.
        assertEquals(4102, chooser.requestCode);
        Intent create = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The charset is dropped from "text/plain; charset=utf-8", and the title is the filename
        // taken from Content-Disposition.
        assertEquals("text/plain", create.getType());
        assertEquals("report.txt", create.getStringExtra(Intent.EXTRA_TITLE));

        ByteArrayOutputStream document = choose(chooser);
        // The write finishes asynchronously, so the test waits for the completion toast before
        // reading the document.
        Stubs.await(() -> toast(R.string.download_complete));
        assertTrue(document.toString().startsWith("Stand-in harness report"));
    }

    @Test
    public void blocksOtherOriginsAndReportsARefusedDownload() {
        // A different host starts no chooser at all.
        assertNull(startDownload("https://10.213.7.2:3443/files/report.txt"));
        assertTrue(toast(R.string.download_blocked));

        CookieManager.getInstance().removeAllCookies(null); // the harness answers 401 without the session
        ByteArrayOutputStream document = choose(startDownload(report));
        Stubs.await(() -> toast(R.string.download_failed));
        // A refused fetch writes nothing and leaves no "dsh-download-" temp file in the cache
        // directory.
        assertEquals(0, document.size());
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("dsh-download-")).length);
    }

    private IntentForResult startDownload(String url) {
        // The user agent "agent" and content length 101 are fixed; only the URL varies between
        // calls.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "agent",
                "attachment; filename=\"report.txt\"", "text/plain; charset=utf-8", 101);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Answers with a document; a registered stream, as closing a real descriptor needs java.io opened. */
    private ByteArrayOutputStream choose(IntentForResult chooser) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/report.txt");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Registering the stream makes openOutputStream on this Uri write into the
        // ByteArrayOutputStream that is returned.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, document);
        // Plays the chooser returning RESULT_OK with the document Uri as its data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return document;
    }

    private boolean toast(int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }
}
