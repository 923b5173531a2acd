package io.github.sayach.dshmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.discovery.HarnessInfo;
import app.discovery.TlsUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Test helpers: the stand-in harnesses that stubs/netns.sh starts, and driving the app's screens. */
final class Stubs {
    private Stubs() {
    }

    static Path lanDir() {
        return Path.of(System.getenv("HARNESS_LAN_DIR"));
    }

    static String link(String dirVariable) {
        try {
            return Files.readString(Path.of(System.getenv(dirVariable), "pair.txt")).trim();
        } catch (Exception e) {
            throw new IllegalStateException("run the tests through stubs/netns.sh", e);
        }
    }

    static String lanLink() {
        return link("HARNESS_LAN_DIR");
    }

    static String remoteLink() {
        return link("HARNESS_REMOTE_DIR");
    }

    static HarnessInfo lanHarness() {
        return new HarnessInfo("Stand-in Harness", TlsUtils.parsePairingUri(lanLink()).endpoint, "");
    }

    /** Runs the main looper until the condition holds, as background tasks post to it. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The shown view whose text is that string, or null. */
    static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView())) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    static TextView find(Activity activity, int text) {
        return find(activity, activity.getString(text));
    }

    static boolean shows(Activity activity, int text) {
        return find(activity, text) != null;
    }

    static void click(Activity activity, int text) {
        TextView view = find(activity, text);
        assertTrue("no " + activity.getString(text), view != null && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pairs through the pairing panel: Scan QR code with the camera granted, then the scanned link. */
    static void pair(MainActivity activity, HarnessInfo harness, String link) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity.connectHarness(activity, harness);
        click(activity, R.string.scan_qr);
        scanned(activity, link);
    }

    /** Answers the scanner that the activity started with the given QR text. */
    static void scanned(MainActivity activity, String link) {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(scan.intent.getComponent().getClassName().endsWith("ScanActivity"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_result", link));
    }

    /** The first text field shown. */
    static EditText field(Activity activity) {
        for (TextView view : texts(activity.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no text field");
    }

    /** Pairs with the local stand-in harness and waits for its page; returns that harness. */
    static HarnessInfo openPaired(MainActivity activity) {
        HarnessInfo harness = lanHarness();
        pair(activity, harness, lanLink());
        awaitPage(activity, harness.endpoint.url());
        return harness;
    }

    /** Waits until the harness page of that origin is loading. */
    static void awaitPage(MainActivity activity, String origin) {
        await(() -> activity.webView != null && origin.equals(shadowOf(activity.webView).getLastLoadedUrl()));
    }
}
