package io.github.sayach.dshmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.discovery.HarnessListRenderer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: Scan lists the harnesses on the local network; Cancel; none found. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Test
    public void scanListsTheHarnessForPairing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.scan);
        assertFalse(Stubs.find(activity, R.string.scan).isEnabled());
        Stubs.await(() -> Stubs.find(activity, R.string.scan).isEnabled());

        String address = Stubs.lanHarness().endpoint.url();
        assertEquals("https://10.213.7.1:3443", address);
        assertTrue(Stubs.find(activity, "1 harness found") != null);
        TextView item = Stubs.find(activity, "Stand-in Harness\n" + address);
        assertEquals("Pair with Stand-in Harness", item.getContentDescription());
        item.performClick();
        assertTrue(Stubs.shows(activity, R.string.scan_qr));
        assertTrue(Stubs.find(activity, address) != null);
    }

    @Test
    public void cancelShowsThePromptAgainAndNoHarnessIsSaid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.scan);
        Stubs.click(activity, R.string.cancel);
        Stubs.await(() -> Stubs.find(activity, R.string.scan).isEnabled());
        assertTrue(Stubs.shows(activity, R.string.scan_prompt));
        assertTrue(Stubs.find(activity, "Stand-in Harness\nhttps://10.213.7.1:3443") == null);

        activity.scanCancelled.set(false);
        TextView status = Stubs.find(activity, R.string.scan_prompt);
        new HarnessListRenderer(new Button(activity), new Button(activity), activity, status, List.of(), new LinearLayout(activity)).run();
        assertEquals(activity.getString(R.string.no_harness_found), status.getText().toString());
    }
}
