package io.github.sayach.dshmobile;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: connecting by address through the gateway form. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private static EditText field(MainActivity activity) {
        for (TextView view : Stubs.texts(activity.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field");
    }

    @Test
    public void aValidAddressOpensThePairingPanelAndAnInvalidOneIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.connect_by_address);
        field(activity).setText("not a host!");
        Stubs.click(activity, R.string.connect);
        assertTrue(Stubs.shows(activity, R.string.invalid_gateway));

        field(activity).setText(" 10.213.7.1:3443 ");
        field(activity).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        assertTrue(Stubs.shows(activity, R.string.scan_qr));
        assertTrue(Stubs.find(activity, "https://10.213.7.1:3443") != null);
    }

    @Test
    public void thePanelsAddressFieldKeepsTheHarnessNameAndRejectsABadAddress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.connectHarness(activity, Stubs.lanHarness());
        field(activity).setText("10.213.7.9");
        Stubs.click(activity, R.string.use_address);
        assertTrue(Stubs.find(activity, "Stand-in Harness") != null);
        assertTrue(Stubs.find(activity, "https://10.213.7.9") != null);

        field(activity).setText("https://bad host");
        field(activity).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(Stubs.shows(activity, R.string.invalid_gateway));
    }
}
