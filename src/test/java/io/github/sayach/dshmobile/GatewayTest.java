/*
 * Tests the address fields on the gateway form and on the pairing panel through Stubs helpers. An
 * invalid entry shows invalid_gateway, and a valid one is trimmed and turned into an https URL
 * while the harness name is kept.
 */
package io.github.sayach.dshmobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connecting by address through the gateway form. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    @Test
    public void aValidAddressOpensThePairingPanelAndAnInvalidOneIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.connect_by_address);
        Stubs.field(activity).setText("not a host!");
        Stubs.click(activity, R.string.connect);
        // "not a host!" is refused with invalid_gateway.
        assertTrue(Stubs.shows(activity, R.string.invalid_gateway));

        Stubs.field(activity).setText(" 10.213.7.1:3443 ");
        Stubs.field(activity).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        assertTrue(Stubs.shows(activity, R.string.scan_qr));
        assertTrue(Stubs.find(activity, "https://10.213.7.1:3443") != null);
    }

    @Test
    public void thePanelsAddressFieldKeepsTheHarnessNameAndRejectsABadAddress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.connectHarness(activity, Stubs.lanHarness());
        Stubs.field(activity).setText("10.213.7.9");
        Stubs.click(activity, R.string.use_address);
        assertTrue(Stubs.find(activity, "Stand-in Harness") != null);
        assertTrue(Stubs.find(activity, "https://10.213.7.9") != null);

        // A URL with a space in its host is refused, here submitted through IME_ACTION_DONE.
        Stubs.field(activity).setText("https://bad host");
        Stubs.field(activity).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(Stubs.shows(activity, R.string.invalid_gateway));
    }
}
