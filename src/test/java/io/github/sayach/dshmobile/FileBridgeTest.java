/*
 * Drives activity.fileChooser directly with a request id, then checks the activity it starts:
 * request code 5101 for a document, 5102 for the camera. Each test answers the started activity
 * with a result and reads the reply back from the JavaScript evaluated in the WebView, parsing the
 * JSON detail of the dshnative event. A reply is dispatched only after the page has finished
 * loading; a reply ready earlier is held in pendingResponse and sent once onPageFinished runs, as
 * the third test shows.
 */
package io.github.sayach.dshmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import app.discovery.FileChooserRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The page's file bridge (window.DshNative) picks a document or takes a photo. */
@RunWith(RobolectricTestRunner.class)
public class FileBridgeTest {
    private MainActivity activity;

    @Before
    public void openThePage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.openPaired(activity);
    }

    @Test
    public void picksADocumentForThePage() throws Exception {
        // Finishing the page first lets the reply be dispatched as soon as it is ready.
        pageFinished();
        // The accept value becomes the type of the intent that the chooser wraps.
        activity.fileChooser.pickDocument("req-1", "{\"accept\":\"text/plain\"}");
        IntentForResult chooser = started(5101);
        assertEquals("text/plain", chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "hello bridge".getBytes());
        JSONObject detail = answer(chooser, new Intent().setData(Uri.fromFile(notes)));
        // The detail echoes the request id, sets ok to true, and carries the file bytes as NO_WRAP
        // Base64 in result.data.
        assertEquals("req-1", detail.getString("request"));
        assertTrue(detail.getBoolean("ok"));
        assertEquals(Base64.encodeToString("hello bridge".getBytes(), Base64.NO_WRAP),
                detail.getJSONObject("result").getString("data"));
    }

    @Test
    public void takesAPhotoAsJpeg() throws Exception {
        pageFinished();
        activity.fileChooser.takePhoto("req-2");
        IntentForResult camera = started(5102);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The captured image arrives as a Bitmap in the "data" extra, and the reply reports it as
        // image/jpeg.
        JSONObject detail = answer(camera, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("req-2", detail.getString("request"));
        assertEquals("image/jpeg", detail.getJSONObject("result").getString("mimeType"));
    }

    @Test
    public void aTooLargeFileAnsweredBeforeThePageLoadedIsDeliveredAfterIt() throws Exception {
        // The page has not finished yet, so the reply must wait.
        activity.fileChooser.pickDocument("req-3", null);
        File large = File.createTempFile("large", ".bin");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // One byte more than MAX_BYTES.
            file.setLength(FileChooserRequest.MAX_BYTES + 1L);
        }
        shadowOf(activity).receiveResult(started(5101).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(large)));
        // The reply is built and held, but no script is evaluated until the page finishes.
        Stubs.await(() -> activity.fileChooser.pendingResponse != null);
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());

        pageFinished();
        // Finishing the page flushes the held reply: ok is false and the error code is
        // payload_too_large.
        JSONObject detail = delivered();
        assertEquals("req-3", detail.getString("request"));
        assertFalse(detail.getBoolean("ok"));
        assertEquals("payload_too_large", detail.getJSONObject("error").getString("code"));
    }

    private void pageFinished() {
        // Reports the endpoint URL as finished, then runs the main-thread work that this posts.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.endpoint.url());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult started(int requestCode) {
        shadowOf(Looper.getMainLooper()).idle(); // the bridge posts its calls to the main thread
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private JSONObject answer(IntentForResult request, Intent result) throws Exception {
        // Returns the result for the exact intent that was started, as the chooser would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return delivered();
    }

    /** The detail of the dshnative event that the app dispatched into the page. */
    private JSONObject delivered() throws Exception {
        Stubs.await(() -> shadowOf(activity.webView).getLastEvaluatedJavascript() != null);
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('dshnative', {detail: ";
        // For example, a detail of {"ok":true} yields the prefix, then {"ok":true}, then "}))".
        // Removing the prefix and the last three characters leaves exactly {"ok":true}.
        assertTrue(script, script.startsWith(prefix) && script.endsWith("}))"));
        return new JSONObject(script.substring(prefix.length(), script.length() - 3));
    }
}
