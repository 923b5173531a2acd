/*
 * Tests the settings popup on the page toolbar after Stubs.openPaired. The choose helper finds the
 * settings button by its content description, opens the popup, and calls its click listener for
 * the item with the given title. The tests cover sharing the URL, editing the connection, and
 * clearing every store of site data.
 */
package io.github.sayach.dshmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.PopupMenu;

import app.discovery.TrustedSession;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The harness menu shares the address, edits the connection or clears all site data. */
@RunWith(RobolectricTestRunner.class)
public class HarnessMenuTest {
    private MainActivity activity;
    private String url;

    @Before
    public void openThePage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        url = Stubs.openPaired(activity).endpoint.url();
    }

    @Test
    public void sharesTheAddressAndEditsTheConnection() {
        choose(R.string.share);
        // Share starts a chooser that wraps an ACTION_SEND carrying the page URL as its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.string.edit_connection);
        // Edit connection closes the page and shows the gateway form, still filled in with the
        // URL.
        assertNull(activity.webView);
        assertNotNull(Stubs.find(activity, url));
    }

    @Test
    public void clearSiteDataWipesEverythingAndReturnsToTheStartScreen() {
        // Saves a credential first, so that the test can see clearing remove it.
        activity.credentialStore().save(new TrustedSession("remote-id", "remote-token", Long.MAX_VALUE, null));
        choose(R.string.clear_site_data);
        // Clearing asks for confirmation; the positive button runs the wipe, and idle lets the
        // work it posts finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Afterwards there are no cookies for the URL, the preferences are empty, and both the
        // trust store and the credential store load null.
        assertNull(CookieManager.getInstance().getCookie(url));
        assertTrue(activity.preferences().getAll().isEmpty());
        assertNull(activity.trustStore().load());
        assertNull(activity.credentialStore().load());
        // The app returns to the LAN start screen, with no option left to reconnect.
        assertTrue(Stubs.shows(activity, R.string.lan_title));
        assertFalse(Stubs.shows(activity, R.string.reconnect));
    }

    /** Taps the toolbar's settings button, then the menu item with that title. */
    private void choose(int title) {
        ArrayList<View> settings = new ArrayList<>();
        // The search is by content description, not visible text, and it takes the first match.
        activity.getWindow().getDecorView().findViewsWithText(settings, activity.getString(R.string.settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        settings.get(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (activity.getString(title).equals(item.getTitle().toString())) {
                // Calls the popup's listener directly rather than clicking a menu view, then idles
                // for any work that is posted.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item title matches.
        fail("no menu item " + activity.getString(title));
    }
}
