/*
 * Settings screen built from the preferences XML, with two action entries: one clears the stored
 * credentials through ConnectionManager, the other removes every saved preference whose key starts
 * with "autoconnect_". A change listener, added in onResume and removed in onPause, refreshes the
 * preview cache when preview quality changes. onPostCreate places a toolbar above the preference
 * list, and its navigation button finishes the screen.
 */
package com.zalbemex.crystal.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.zalbemex.crystal.ArtboardPreviewCache;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ConnectionManager;

import java.util.Set;

public class PrefsActivity extends PreferenceActivity {

    private SharedPreferences preferences;

    /**
     * Reacts only to the preview-quality key; every other change is ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        if (key.equals("KEY_PREF_PREVIEW_QUALITY")) {
            ArtboardPreviewCache.updatePreviewQuality();
        }
    };

    /**
     * indexOf(...) == 0 is a prefix test: "autoconnect_x" is removed, while "x_autoconnect_" is
     * kept. After one apply the action disables itself, and it returns true to mark the click
     * handled.
     */
    private boolean clearAutoConnections(Preference action, Preference preference) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        Set<String> pref_keys = preferences.getAll().keySet();

        for (String pref_key : pref_keys) {
            if (pref_key.indexOf("autoconnect_") == 0) {
                prefEditor.remove(pref_key);
            }
        }

        prefEditor.apply();
        action.setEnabled(false);
        return true;
    }

    private void onNavigateUp(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Preference clearCreds = findPreference("KEY_PREF_CLEAR_SKETCH_CLOUD_CREDS");
        Preference clearConnections = findPreference("KEY_PREF_CLEAR_AUTO_CONNECTIONS");

        if (clearCreds != null) {
            // Enabled only while credentials are stored, and disabled right after clearing, so it
            // cannot be pressed twice.
            clearCreds.setEnabled(ConnectionManager.getInstance().hasStoredCredentials());
            clearCreds.setOnPreferenceClickListener((p) -> {
                ConnectionManager.getInstance().clearCredentials();
                clearCreds.setEnabled(false);
                return true;
            });
        }

        if (clearConnections != null) {
            clearConnections.setOnPreferenceClickListener((p) -> clearAutoConnections(clearConnections, p));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Walks three parents up from the platform list view to reach its root LinearLayout. The
        // cast throws if the platform hierarchy has a different shape.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
        // Index 0 puts the toolbar above the list.
        root.addView(toolbar, 0); // insert at top
        toolbar.setNavigationOnClickListener( v -> onNavigateUp(v) );
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }
}
