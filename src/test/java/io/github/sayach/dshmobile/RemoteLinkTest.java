package io.github.sayach.dshmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.discovery.ConnectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A remote pairing link pairs and opens; an invalid one is refused. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLinkTest {
    private static void enter(MainActivity activity, String link) {
        Stubs.field(activity).setText(link);
        Stubs.click(activity, R.string.connect);
    }

    @Test
    public void aRemoteLinkPairsAndOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.mode_remote);
        enter(activity, "  " + Stubs.remoteLink() + " ");
        Stubs.awaitPage(activity, "https://harness.test:8443");
        assertEquals(ConnectionMode.REMOTE, activity.connectionMode);
        assertEquals(null, activity.credentialStore().load().certificate);
        assertEquals(null, ((app.discovery.TrustStore) activity.trustStore.getValue()).load());
    }

    @Test
    public void invalidLinksAreRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.click(activity, R.string.mode_remote);
        String link = Stubs.remoteLink();
        for (String bad : new String[]{Stubs.lanLink(), link.substring(0, link.indexOf('#')), "harness.test"}) {
            enter(activity, bad);
            assertTrue(bad, Stubs.shows(activity, R.string.invalid_remote_link));
        }
    }
}
