package com.zalbemex.crystal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.LoggedEvent;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.TestApp;
import com.zalbemex.crystal.connections.ConnectionStatus;
import com.zalbemex.crystal.models.servers.WebsocketServer;
import com.zalbemex.crystal.stubs.EmailListStandIn;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

// Analytics' rules: when the rating and e-mail prompts are due and how answers settle them, the e-mail list
// submission, and events reaching Firebase only when tracking is on.
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The app started with the tracking switch off. */
    public static class TrackingOffApp extends TestApp {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("KEY_PREF_TRACKING_ENABLED", false).commit();
            super.onCreate();
        }
    }

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final List<LoggedEvent> logged = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();

    /** Runs the main looper until the condition holds (at most 5 s). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** One Wi-Fi connection to Sketch, brought to stable and closed again. The main thread is busy meanwhile:
     *  the connection's state notifications wait and arrive together. */
    private static void connectOnce(SketchMirrorStandIn sketch) throws InterruptedException {
        ServerManager manager = ServerManager.getInstance();
        manager.connectToServer(new WebsocketServer(sketch.getServiceName(), sketch.getServiceInfo()));
        for (int i = 0; i < 100 && manager.getConnectionStatus() != ConnectionStatus.STABLE; i++) {
            Thread.sleep(50);
        }
        assertTrue(waitFor(() -> manager.getConnectionStatus() == ConnectionStatus.STABLE));
        manager.disconnect();
        assertTrue(waitFor(() -> manager.getServer() == null));
    }

    private void setUsage(long connections, long days, long lastConnectionMillis) {
        prefs.edit().putLong("KEY_CONNECTION_COUNT", connections).putLong("KEY_CONNECTION_DAYS_COUNT", days)
                .putLong("KEY_LAST_CONNECTION_DATE_MILLIS", lastConnectionMillis).apply();
    }

    private List<String> eventsSince(int start) {
        return logged.subList(start, logged.size()).stream().map(e -> e.name).collect(Collectors.toList());
    }

    @Test
    public void promptsComeAfterTheRequiredConnectionsAndEachAnswerSettlesThem() throws Exception {
        Analytics analytics = Analytics.getInstance();
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Studio Mac", SketchMirrorStandIn.Document.sample()).start();
        try {
            int start = logged.size();
            // a fifth connection on the same day as the last: still one day, no e-mail prompt yet
            setUsage(4, 1, System.currentTimeMillis());
            connectOnce(sketch);
            assertEquals(5, prefs.getLong("KEY_CONNECTION_COUNT", 0));
            assertFalse(analytics.shouldShowEmailPrompt());
            assertTrue(eventsSince(start).contains("connect"));

            // the tenth connection on a third day: the rating prompt is due, and comes before the e-mail prompt
            setUsage(9, 2, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
            assertFalse(analytics.shouldShowRatingPrompt());
            connectOnce(sketch);
            assertTrue(analytics.shouldShowRatingPrompt());
            assertFalse(analytics.shouldShowEmailPrompt());

            // the rating row's answer (as NotificationPanel gives it) settles the rating prompt: the e-mail one is next
            start = logged.size();
            analytics.logEvent(AnalyticsEvent.RATE_POSITIVELY);
            assertFalse(analytics.shouldShowRatingPrompt());
            assertTrue(analytics.shouldShowEmailPrompt());

            // accepting only opens the address field; declining settles the e-mail prompt
            analytics.logClick(AnalyticsEvent.ACCEPT_EMAIL_LIST);
            assertTrue(analytics.shouldShowEmailPrompt());
            analytics.logClick(AnalyticsEvent.DECLINE_EMAIL_LIST);
            assertFalse(analytics.shouldShowEmailPrompt());
            assertEquals(Arrays.asList("rate_positively", "accept_email_request", "decline_email_request"),
                    eventsSince(start));
        } finally {
            sketch.close();
        }
    }

    @Test
    public void submittedAddressReachesTheListOnceAndAnEmptyOneDoesNot() throws Exception {
        EmailListStandIn list = new EmailListStandIn().start();
        try {
            Analytics.getInstance().saveUserEmail("");
            Thread.sleep(300);
            assertTrue(list.getAddresses().isEmpty());
            assertFalse(prefs.getBoolean("KEY_PREF_USER_EMAIL_SUBMITTED", false));

            Analytics.getInstance().saveUserEmail("ada@example.com");
            assertTrue(waitFor(() -> prefs.getBoolean("KEY_PREF_USER_EMAIL_SUBMITTED", false)));
            assertEquals(Collections.singletonList("ada@example.com"), list.getAddresses());
            assertEquals("ada@example.com", prefs.getString("KEY_PREF_USER_EMAIL", null));
        } finally {
            list.close();
        }
    }

    @Test
    @Config(application = TrackingOffApp.class)
    public void withTrackingOffNoEventIsLogged() {
        int start = logged.size();
        Analytics.getInstance().logEvent(AnalyticsEvent.SEARCH);
        Analytics.getInstance().logClick(AnalyticsEvent.DECLINE_EMAIL_LIST);
        assertEquals(Collections.emptyList(), eventsSince(start));
    }
}
