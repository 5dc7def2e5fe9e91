package com.zalbemex.crystal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.LoggedEvent;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.TestApp;
import com.zalbemex.crystal.connections.ConnectionStatus;
import com.zalbemex.crystal.models.servers.WebsocketServer;
import com.zalbemex.crystal.stubs.EmailListStandIn;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn;
import com.zalbemex.crystal.views.MainActivity;
import com.zalbemex.crystal.views.PagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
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
            // The preference is written, and committed synchronously, before super.onCreate() so
            // that the app's startup already reads tracking as off.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("KEY_PREF_TRACKING_ENABLED", false).commit();
            super.onCreate();
        }
    }

    /**
     * Both fields come from the running application, so they see what the app under test writes
     * and logs.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Events accumulate here across the whole run; tests compare only the part after a size they
     * recorded first.
     */
    private final List<LoggedEvent> logged = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();

    /** Runs the main looper until the condition holds (at most 5 s). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s bound. The looper is idled before each check so posted
        // work has run.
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
        // Sleeping here keeps the main looper from running. The state notifications therefore
        // queue up and are all delivered by the first idle in waitFor.
        for (int i = 0; i < 100 && manager.getConnectionStatus() != ConnectionStatus.STABLE; i++) {
            Thread.sleep(50);
        }
        assertTrue(waitFor(() -> manager.getConnectionStatus() == ConnectionStatus.STABLE));
        manager.disconnect();
        // Waiting for the server to clear keeps the next connectOnce from meeting a connection
        // still open.
        assertTrue(waitFor(() -> manager.getServer() == null));
    }

    /** Connects as choosing Sketch on the main screen does; the main screen opens the pages screen. */
    private static PagesActivity openPages(MainActivity main, SketchMirrorStandIn sketch) throws InterruptedException {
        ServerManager.getInstance().connectToServer(new WebsocketServer(sketch.getServiceName(), sketch.getServiceInfo()));
        // The main screen only requests the pages screen; it is built here from the recorded
        // intent.
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        return Robolectric.buildActivity(PagesActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
    }

    /** The pages list's header row titled so, once the prompts' delay has passed; null if there is none. */
    private static View panelRow(PagesActivity pagesScreen, String title) {
        // Advances the clock 3 s so the delayed prompt rows have been posted before the list is
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView list = pagesScreen.findViewById(R.id.recycler_view);
        // Without an explicit measure and layout the RecyclerView has no child rows to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.textview_title);
            if (titleView != null && titleView.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * apply() updates the in-memory preferences at once, so reads straight after see these values.
     */
    private void setUsage(long connections, long days, long lastConnectionMillis) {
        prefs.edit().putLong("KEY_CONNECTION_COUNT", connections).putLong("KEY_CONNECTION_DAYS_COUNT", days)
                .putLong("KEY_LAST_CONNECTION_DATE_MILLIS", lastConnectionMillis).apply();
    }

    /**
     * start is the list size taken before the step, so events from earlier steps and tests are
     * left out.
     */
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
    public void pagesScreenShowsTheRatingRowThenTheEmailRowAndSubmitsAValidAddressOnce() throws Exception {
        EmailListStandIn list = new EmailListStandIn().start();
        SketchMirrorStandIn sketch = new SketchMirrorStandIn("Studio Mac", SketchMirrorStandIn.Document.sample()).start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the tenth connection on a third day: the rating row heads the pages list; "Yes!" moves it on to the
            // rating request, "No, thanks" closes it
            setUsage(9, 2, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
            PagesActivity pagesScreen = openPages(main, sketch);
            View rating = panelRow(pagesScreen, "Enjoying Crystal?");
            assertTrue(rating != null);
            rating.findViewById(R.id.action_positive).performClick();
            View rate = panelRow(pagesScreen, "How about a rating?");
            assertTrue(rate != null);
            rate.findViewById(R.id.action_negative).performClick();
            assertEquals(null, panelRow(pagesScreen, "How about a rating?"));
            ServerManager.getInstance().disconnect();
            // The pages screen's result is handed back to the main screen by hand, so the main
            // screen can open the next one.
            assertTrue(waitFor(pagesScreen::isFinishing));
            shadowOf(main).receiveResult(pagesScreen.getIntent(), Activity.RESULT_CANCELED, null);

            // the next connection brings the e-mail row; submit is enabled only for a valid address
            PagesActivity nextScreen = openPages(main, sketch);
            // The first click only opens the address field. The row is looked up again because the
            // list is laid out anew.
            panelRow(nextScreen, "Stay in touch").findViewById(R.id.action_positive).performClick();
            View email = panelRow(nextScreen, "Stay in touch");
            EditText input = email.findViewById(R.id.editext);
            View submit = email.findViewById(R.id.action_positive);
            assertFalse(submit.isEnabled());
            // "ada@" has no domain, so submit stays disabled.
            input.setText("ada@");
            assertFalse(submit.isEnabled());
            input.setText("ada@example.com");
            assertTrue(submit.isEnabled());
            submit.performClick();
            // Submission is asynchronous. Waiting on the submitted flag gives the address time to
            // reach the list.
            assertTrue(waitFor(() -> prefs.getBoolean("KEY_PREF_USER_EMAIL_SUBMITTED", false)));
            assertEquals(Collections.singletonList("ada@example.com"), list.getAddresses());
            assertEquals(null, panelRow(nextScreen, "Stay in touch"));
            assertFalse(Analytics.getInstance().shouldShowEmailPrompt());
        } finally {
            sketch.close();
            list.close();
        }
    }

    @Test
    public void submittedAddressReachesTheListOnceAndAnEmptyOneDoesNot() throws Exception {
        EmailListStandIn list = new EmailListStandIn().start();
        try {
            Analytics.getInstance().saveUserEmail("");
            // With nothing to wait for on an empty address, this fixed pause is the window in
            // which a submission would have shown up.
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
        // TrackingOffApp stores its preference before onCreate. From this point nothing is logged,
        // clicks included.
        int start = logged.size();
        Analytics.getInstance().logEvent(AnalyticsEvent.SEARCH);
        Analytics.getInstance().logClick(AnalyticsEvent.DECLINE_EMAIL_LIST);
        assertEquals(Collections.emptyList(), eventsSince(start));
    }
}
