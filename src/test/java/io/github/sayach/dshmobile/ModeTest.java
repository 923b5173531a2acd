/*
 * Checks that the LAN or remote mode chosen on the start screen is stored and shown by the next
 * activity that starts.
 */
package io.github.sayach.dshmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.discovery.ConnectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Switching between local network and remote mode, kept across starts. */
@RunWith(RobolectricTestRunner.class)
public class ModeTest {
    @Test
    public void switchesModeAndKeepsItAcrossStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Stubs.shows(activity, R.string.lan_title));
        Stubs.click(activity, R.string.mode_remote);
        assertTrue(Stubs.shows(activity, R.string.remote_title));
        assertEquals(ConnectionMode.REMOTE, activity.connectionMode);

        // A new instance reads the stored mode and opens straight on the remote screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Stubs.shows(again, R.string.remote_title));
        Stubs.click(again, R.string.mode_lan);
        assertTrue(Stubs.shows(again, R.string.lan_title));
        // A third instance shows LAN again, so switching back is stored too.
        assertTrue(Stubs.shows(Robolectric.buildActivity(MainActivity.class).setup().get(), R.string.lan_title));
    }
}
