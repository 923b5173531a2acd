/*
 * Tests QR pairing from both sides. The first two tests pair MainActivity with the stub harness,
 * either through the camera flow or directly with a tampered link, and check what is stored and
 * shown. The last test renders the pairing link as a QR frame and passes it straight to
 * QrPreviewCallback, checking that ScanActivity finishes with the decoded text.
 */
package io.github.sayach.dshmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.webkit.CookieManager;

import app.discovery.HarnessInfo;
import app.discovery.QrPreviewCallback;
import app.discovery.TrustedSession;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing with a harness by its QR code. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Test
    public void pairsByQrCodeAndOpensTheHarness() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HarnessInfo harness = Stubs.lanHarness();
        MainActivity.connectHarness(activity, harness);
        Stubs.click(activity, R.string.scan_qr);
        // Tapping scan first requests CAMERA. The test grants it and reports the grant back with
        // request code 4103.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(4103, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Delivers the link as though the scanner had returned it.
        Stubs.scanned(activity, Stubs.lanLink());

        Stubs.awaitPage(activity, harness.endpoint.url());
        TrustedSession trusted = activity.trustStore().load();
        // The stored certificate is byte-for-byte ca.cer from the harness directory, and the
        // stored harness id appears inside the scanned link.
        assertArrayEquals(Files.readAllBytes(Stubs.lanDir().resolve("ca.cer")), trusted.certificate);
        assertTrue(Stubs.lanLink().contains(trusted.harnessId));
        String cookies = CookieManager.getInstance().getCookie(harness.endpoint.url());
        // Both the session cookie and the CSRF cookie are set for the endpoint.
        assertTrue(cookies.contains("dsh_ma_session=") && cookies.contains("dsh_ma_csrf="));
    }

    @Test
    public void aKeyOfAnotherHarnessFailsWithTheTlsMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String link = Stubs.lanLink();
        // Points at the first character after "dsh1.". That character is swapped between 'a' and
        // 'b' (an 'a' becomes 'b', anything else becomes 'a'), so the key differs from the real
        // one in exactly one place.
        int at = link.indexOf("dsh1.") + 5;
        String otherKey = link.substring(0, at) + (link.charAt(at) == 'a' ? 'b' : 'a') + link.substring(at + 1);
        Stubs.pair(activity, Stubs.lanHarness(), otherKey);
        Stubs.await(() -> Stubs.shows(activity, R.string.pairing_tls_failed));
        // After the failure the Pair button is enabled again and nothing has been trusted.
        assertTrue(Stubs.find(activity, R.string.pair).isEnabled());
        assertEquals(null, activity.trustStore().load());

        Stubs.click(activity, R.string.scan_qr);
        // A plain harness URL is not a pairing link, so it is refused with invalid_pairing_code.
        Stubs.scanned(activity, "https://10.213.7.1:3443/");
        assertTrue(Stubs.shows(activity, R.string.invalid_pairing_code));
    }

    @Test
    public void theScannerReturnsTheDecodedLink() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        String link = Stubs.lanLink();
        BitMatrix code = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 400, 400);
        // 400*400*3/2 = 240000 bytes, the NV21 size of a 400 by 400 frame: 160000 luminance bytes
        // followed by 80000 chroma bytes. Only the luminance bytes are filled, 0 for a dark module
        // and 255 for a light one.
        byte[] frame = new byte[400 * 400 * 3 / 2];
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                frame[y * 400 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Sets what surfaceCreated would set, without needing a surface.
        scan.camera = Camera.open();
        scan.previewWidth = 400;
        scan.previewHeight = 400;
        // A single frame is enough: the activity's result becomes RESULT_OK with the link in
        // "qr_result", and the activity finishes.
        new QrPreviewCallback(scan).onPreviewFrame(frame, scan.camera);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(link, shadowOf(scan).getResultIntent().getStringExtra("qr_result"));
        assertTrue(scan.isFinishing());
    }
}
