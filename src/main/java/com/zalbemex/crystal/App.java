/*
 * Application subclass that keeps a static reference to itself, starts Firebase, plants a
 * Crashlytics-backed Timber tree, and sets up analytics only when tracking is enabled. The static
 * accessors depend on onCreate having run first, because instance is assigned there.
 */
package com.zalbemex.crystal;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.SubscriptionManager;

import java.util.UUID;

import timber.log.Timber;

public class App extends Application {

    private static App instance;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Returns the stored per-install id, or on the first call generates a random UUID, saves it
     * and returns it directly, since apply() writes asynchronously.
     */
    public static String getAppUuid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
        if (prefs.contains("KEY_APP_UUID")) {
            return prefs.getString("KEY_APP_UUID", null);
        }
        String uuid = UUID.randomUUID().toString();
        prefs.edit().putString("KEY_APP_UUID", uuid).apply();
        return uuid;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other startup step so code run later, such as ExportTally calling
        // getInstance, never sees null.
        instance = this;

        FirebaseApp.initializeApp(this);
        Timber.plant(new CrashlyticsTree(Log.DEBUG));

        if (FeedbackUtils.isTrackingEnabled(this)) {
            SubscriptionManager.init();
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Analytics.getInstance()
                     .setFirebaseAnalytics(firebaseAnalytics);
        }
    }
}
