package io.github.sayach.dshmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Upload files through the page's file input. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final List<Uri[]> received = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void openThePage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.openPaired(activity);
    }

    @Test
    public void handsTheChosenFilesToThePage() {
        IntentForResult chooser = show(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*,.txt");
        assertEquals(4101, chooser.requestCode);
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals("accept types, wildcards kept", new String[]{"image/*", "text/plain"},
                open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri[] files = {Uri.parse("content://docs/document/1"), Uri.parse("content://docs/document/2")};
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("files", files[0]));
        result.getClipData().addItem(new ClipData.Item(files[1]));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(files, received.get(0));
    }

    @Test
    public void aCancelledOrReplacedChooserHandsNull() {
        IntentForResult first = show(FileChooserParams.MODE_OPEN, "");
        assertEquals("*/*", first.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        IntentForResult second = show(FileChooserParams.MODE_OPEN, "");
        assertEquals(1, received.size());
        assertNull(received.get(0));

        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    private IntentForResult show(int mode, String accept) {
        ValueCallback<Uri[]> callback = received::add;
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback,
                new FileChooserParams() {
                    @Override public int getMode() { return mode; }
                    @Override public String[] getAcceptTypes() { return new String[]{accept}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                }));
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
