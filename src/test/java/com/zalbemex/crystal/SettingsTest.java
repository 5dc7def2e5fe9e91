/*
 * Robolectric tests of the settings and info screens, each opened with the intent that a
 * MainActivity menu item starts (fromMainMenu). The settings test seeds default SharedPreferences
 * and stored cloud credentials, taps the two clearing preferences through click, and checks which
 * keys go, which stay, and that each action is turned off afterwards. The info test clicks two
 * link holders and reads the ACTION_VIEW intents they start.
 */
package com.zalbemex.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.zalbemex.crystal.analytics.ConnectionManager;
import com.zalbemex.crystal.views.InfoActivity;
import com.zalbemex.crystal.views.MainActivity;
import com.zalbemex.crystal.views.PrefsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Settings and info: the settings screen with its preferences and its two clearing actions; the info screen's links.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Clicks the preference's row in the screen's list, as a tap does. */
    private static void click(PrefsActivity settings, Preference preference) {
        // Finds the preference's position in the screen's root adapter by identity and clicks that
        // list position; fails when the preference has no row.
        ListView list = settings.getListView();
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    @Test
    public void settingsScreenOpensAndClearsAutoConnectionsAndCloudCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds two autoconnect keys for one server that should be cleared, a server count key
        // that should survive, and an unrelated preference whose false value must stay.
        prefs.edit()
                .putBoolean("autoconnect_Office_Studio Mac", true)
                .putBoolean("autoconnect_Office_Studio Mac_prompted", true)
                .putInt("server_'Studio Mac'_count", 3)
                .putBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", false)
                .apply();
        // Stored credentials make the cloud clearing action start out enabled.
        ConnectionManager.storeCredentials("cloud-token");

        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, fromMainMenu(R.id.action_settings)).setup().get();
        for (String key : new String[] {"KEY_PREF_ARTBOARD_AUTO_SELECT", "KEY_PREF_ARTBOARD_FIT_SCREEN",
                "KEY_PREF_PREVIEW_QUALITY", "KEY_PREF_TRACKING_ENABLED"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Goes three parents up from the list to the root, whose first child is taken to be the
        // toolbar.
        ViewGroup root = (ViewGroup) settings.getListView().getParent().getParent().getParent();
        assertEquals(settings.getString(R.string.title_settings), ((Toolbar) root.getChildAt(0)).getTitle().toString());

        Preference clearConnections = settings.findPreference("KEY_PREF_CLEAR_AUTO_CONNECTIONS");
        click(settings, clearConnections);
        // Only the autoconnect keys are removed; the count and the artboard preference keep their
        // values.
        assertFalse(prefs.contains("autoconnect_Office_Studio Mac"));
        assertFalse(prefs.contains("autoconnect_Office_Studio Mac_prompted"));
        assertEquals(3, prefs.getInt("server_'Studio Mac'_count", 0));
        assertFalse(prefs.getBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", true));
        // Once there is nothing left to clear, the action is disabled.
        assertFalse(clearConnections.isEnabled());

        Preference clearCredentials = settings.findPreference("KEY_PREF_CLEAR_SKETCH_CLOUD_CREDS");
        assertTrue(clearCredentials.isEnabled());
        click(settings, clearCredentials);
        assertNull(ConnectionManager.getStoredCredentials());
        assertFalse(clearCredentials.isEnabled());

        // opened again with nothing stored, the credentials action stays off
        PrefsActivity again = Robolectric.setupActivity(PrefsActivity.class);
        assertFalse(again.findPreference("KEY_PREF_CLEAR_SKETCH_CLOUD_CREDS").isEnabled());
    }

    @Test
    public void infoScreenLinksOpenTheBrowser() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, fromMainMenu(R.id.action_info)).setup().get();

        info.findViewById(R.id.website_holder).performClick();
        // Each holder click should start a browser view intent; its action and data are checked.
        Intent website = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://website.example", website.getDataString());

        info.findViewById(R.id.twitter_holder).performClick();
        Intent twitter = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/example_user", twitter.getDataString());
    }

    // the main screen's menu item starts the screen
    private static Intent fromMainMenu(int item) {
        // The menu click only records the started intent, which the caller then uses to build the
        // target screen.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }
}
