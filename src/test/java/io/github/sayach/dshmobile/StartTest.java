package io.github.sayach.dshmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import app.discovery.HarnessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app opens on the saved mode's screen, or restores a trusted connection. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensTheSavedModesScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("dsh_mobile", 0).edit()
                .putString("connection_mode", "REMOTE").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Stubs.shows(activity, R.string.remote_title));
    }

    @Test
    public void restoresTheTrustedConnectionAtStart() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        HarnessInfo harness = Stubs.openPaired(first);
        CookieManager.getInstance().removeAllCookies(null);

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.awaitPage(restored, harness.endpoint.url());
        assertTrue(CookieManager.getInstance().getCookie(harness.endpoint.url()).contains("dsh_ma_session="));
        assertEquals(harness.endpoint, restored.endpoint);
    }
}
