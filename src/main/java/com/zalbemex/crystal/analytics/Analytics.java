/*
 * Records app usage for Firebase Analytics, keeps a local connection history and loads the remote
 * config flags that decide whether the rating and e-mail prompts appear. Building the singleton
 * registers two listener objects with ServerManager and ArtboardNavigator, so their callbacks
 * become events without callers doing anything. Logging goes through the Firebase instance given
 * to setFirebaseAnalytics and drops events until one is set. Each connect bumps counters in the
 * default SharedPreferences. shouldShowRatingPrompt and shouldShowEmailPrompt compare those
 * counters with fixed thresholds, gated by remote config and by flags written once the user
 * answers a prompt.
 */
package com.zalbemex.crystal.analytics;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zalbemex.crystal.App;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.EventCategory;
import com.zalbemex.crystal.EventParameter;
import com.zalbemex.crystal.ModelInterfaces.ArtboardListener;
import com.zalbemex.crystal.ModelInterfaces.ConfigListener;
import com.zalbemex.crystal.ModelInterfaces.ConnectionListener2;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.SourceNames;
import com.zalbemex.crystal.models.Flow;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class Analytics
{
    /**
     * Created lazily by getInstance and null until the first call.
     */
    @Nullable
    private static Analytics instance;

    /**
     * Set from outside through setFirebaseAnalytics; while it is null every logging method skips
     * its event, so anything logged before then is lost.
     */
    @Nullable
    private FirebaseAnalytics firebaseAnalytics;

    private final FirebaseRemoteConfig remoteConfig;

    /**
     * Components told when remote config values become available; iteration runs over a snapshot,
     * so a listener added during a notification is not visited in that pass.
     */
    private final CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    private final SharedPreferences prefs;

    /**
     * Forwards each artboard callback to logArtboardInteraction under its own event; the Flow
     * given to onPrototypeClick is not recorded.
     */
    private ArtboardListener prototypeListener = new ArtboardListener()
    {
        @Override
        public void onScaleToggle()
        {
            logArtboardInteraction(AnalyticsEvent.SCALE_TYPE_TOGGLE);
        }

        @Override
        public void onPinToggle()
        {
            logArtboardInteraction(AnalyticsEvent.PIN_TOGGLE);
        }

        @Override
        public void onPrototypeBack()
        {
            logArtboardInteraction(AnalyticsEvent.PROTOTYPE_BACK);
        }

        @Override
        public void onFreeLimitReached()
        {
            logArtboardInteraction(AnalyticsEvent.PROTOTYPE_FREE_LIMIT_REACHED);
        }

        @Override
        public void onPrototypeClick(Flow flow)
        {
            logArtboardInteraction(AnalyticsEvent.PROTOTYPE_CLICK);
        }
    };

    /**
     * Forwards each connection callback to logSketchEvent; artboard ids and version strings passed
     * to the callbacks are not recorded.
     */
    private ConnectionListener2 sketchListener = new ConnectionListener2()
    {
        @Override
        public void onDisconnect()
        {
            logSketchEvent(AnalyticsEvent.DISCONNECT);
        }

        @Override
        public void onCurrentArtboardUpdate(String artboardId)
        {
            logSketchEvent(AnalyticsEvent.CURRENT_ARTBOARD_UPDATE);
        }

        @Override
        public void onUsbNoSketchServer()
        {
            logSketchEvent(AnalyticsEvent.ERROR_USB_NO_SKETCH_SERVER);
        }

        @Override
        public void onConnectionError()
        {
            logSketchEvent(AnalyticsEvent.CONNECTION_ERROR);
        }

        @Override
        public void onArtboardUpdate(String artboardId)
        {
            logSketchEvent(AnalyticsEvent.ARTBOARD_UPDATE);
        }

        @Override
        public void onUsbVersionMismatch(boolean versionTooHigh, String ourVersion, String theirVersion)
        {
            logSketchEvent(AnalyticsEvent.USB_VERSION_MISMATCH);
        }

        @Override
        public void onConnect()
        {
            logSketchEvent(AnalyticsEvent.CONNECT);
            // recordConnection is the only writer of the counters read by both prompt checks, so
            // connects are what move a user toward the prompts.
            recordConnection();
        }

        @Override
        public void onSuspended()
        {
            logSketchEvent(AnalyticsEvent.SUSPENDED);
        }

        @Override
        public void onUsbCorrupt()
        {
            logSketchEvent(AnalyticsEvent.ERROR_USB_CORRUPT);
        }

        @Override
        public void onConnecting() {
            logSketchEvent(AnalyticsEvent.CONNECTING);
        }
    };

    private final ServerManager appState;

    /**
     * Registration happens here, so event capture starts the first time anything calls
     * getInstance; App.getInstance must already return the application for the preferences lookup.
     */
    private Analytics()
    {
        appState = ServerManager.getInstance();
        appState.addListener(sketchListener);

        ArtboardNavigator navigator = ArtboardNavigator.getInstance();
        navigator.addListener(prototypeListener);

        prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The fetch starts at once; values read before it completes come from the defaults or from
        // earlier activated values.
        fetchRemoteConfig();
    }

    private void fetchRemoteConfig()
    {
        FirebaseRemoteConfigSettings.Builder settingsBuilder =
                new FirebaseRemoteConfigSettings.Builder();
        // An unmodified builder, so the library's default fetch settings apply.
        remoteConfig.setConfigSettingsAsync(settingsBuilder.build());

        Task defaultsTask = remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        Task activateTask = remoteConfig.fetchAndActivate();

        // Loading defaults and fetchAndActivate run side by side; the activate task is handed in
        // so listeners hear about the defaults only while the fetch has not yet finished.
        defaultsTask.addOnCompleteListener(result -> onDefaultsFetched(activateTask, result));
        activateTask.addOnCompleteListener(result -> onActivated(result));
    }

    public static Analytics getInstance()
    {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    private void onDefaultsFetched(Task activateTask, Task task)
    {
        // Example: if the defaults load while the fetch is still running, listeners get an early
        // onConfigChanged with default values; if the fetch has already completed, onActivated
        // sends the notice instead and this one is skipped.
        if (!task.isSuccessful() || activateTask.isComplete()) {
            return;
        }
        for (ConfigListener listener: listeners) {
            listener.onConfigChanged();
        }
    }

    private void onActivated(Task task)
    {
        // A failed fetch notifies no one, leaving listeners on whatever values the defaults path
        // reported.
        if (!task.isSuccessful()) {
            return;
        }
        for (ConfigListener listener: listeners) {
            listener.onConfigChanged();
        }
    }

    /**
     * Makes a blocking network call, so saveUserEmail runs it on its own thread, since Android
     * rejects network work on the main thread.
     */
    private void submitEmail(String emailAddress)
    {
        FormBody.Builder formBody= new FormBody.Builder();
        formBody.add("email", emailAddress);
        FormBody body = formBody.build();

        Request.Builder requestBuilder = new Request.Builder();
        // The endpoint comes from the system property crystal.emaillist.url when it is set,
        // otherwise from the built-in default.
        Request request = requestBuilder
                .url(System.getProperty("crystal.emaillist.url", "https://subscriptions.example/subscribeEmail"))
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        try (Response response = client.newCall(request).execute()) {
            // Only a 2xx reply sets the submitted flag; any other reply or an IOException leaves
            // it unset.
            if (response.isSuccessful()) {
                prefs.edit().putBoolean("KEY_PREF_USER_EMAIL_SUBMITTED", true).apply();
            }
        }
        catch (IOException e) {
            // submission failures are ignored
        }
    }

    /**
     * Keeps three values in preferences: total connects, distinct days with a connect, and the
     * time of the last connect.
     */
    private void recordConnection()
    {
        long connectionCount = prefs.getLong("KEY_CONNECTION_COUNT", 0);
        long daysCount = prefs.getLong("KEY_CONNECTION_DAYS_COUNT", 0);
        long lastDateMillis = prefs.getLong("KEY_LAST_CONNECTION_DATE_MILLIS", -1);
        long currentDateMillis = Calendar.getInstance().getTimeInMillis();

        connectionCount += 1;

        // First connect ever: no stored date (-1), so the day count starts at 1.
        if (lastDateMillis < 0) {
            daysCount = 1;
        } else {
            // Days are whole 24-hour periods since the epoch, so passing UTC midnight counts as a
            // new day. Example: count 4, days 1, last connect yesterday gives elapsedDays 1, so
            // count becomes 5 and days 2; another connect that day gives elapsedDays 0 and days
            // stays 2.
            long elapsedDays = TimeUnit.DAYS.convert(Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS) -
                    TimeUnit.DAYS.convert(lastDateMillis, TimeUnit.MILLISECONDS);
            if (elapsedDays > 0) {
                daysCount += 1;
            }
        }
        // The counters are also attached to crash reports as custom keys.
        FirebaseCrashlytics.getInstance().setCustomKey("CONNECTION_COUNT", connectionCount);
        FirebaseCrashlytics.getInstance().setCustomKey("CONNECTION_DAYS_COUNT", daysCount);

        // The last-connection time is overwritten on every connect, so elapsedDays always compares
        // with the previous connect.
        prefs.edit()
                .putLong("KEY_CONNECTION_COUNT", connectionCount)
                .putLong("KEY_CONNECTION_DAYS_COUNT", daysCount)
                .putLong("KEY_LAST_CONNECTION_DATE_MILLIS", currentDateMillis)
                .apply();
    }

    public void addListener(ConfigListener listener)
    {
        listeners.add(listener);
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void logArtboardInteraction(AnalyticsEvent event)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, EventCategory.ARTBOARD_INTERACTION.toString());
        logEventWithBundle(event, bundle);
    }

    /**
     * Decline and submit both mark the prompt as answered, so shouldShowEmailPrompt returns false
     * from then on; other e-mail list events are only logged.
     */
    public void logEmailListEvent(AnalyticsEvent event)
    {
        logEvent(event);
        boolean persist = event == AnalyticsEvent.DECLINE_EMAIL_LIST || event == AnalyticsEvent.SUBMIT_EMAIL_LIST;
        if (persist) {
            prefs.edit()
                    .putBoolean("KEY_HAS_INTERACTED_WITH_EMAIL_LIST_PROMPT", true)
                    .apply();
        }
    }

    public void logEvent(AnalyticsEvent event)
    {
        // the rating row's answers (NotificationPanel) are rating events: they settle the rating prompt
        if (event == AnalyticsEvent.RATE_POSITIVELY || event == AnalyticsEvent.RATE_NEGATIVELY) {
            // logRatingEvent logs through logEventWithBundle, not logEvent, so this redirect
            // cannot loop.
            logRatingEvent(event);
            return;
        }
        logEventWithBundle(event, new Bundle());
    }

    public void logEventWithBundle(AnalyticsEvent event, Bundle bundle)
    {
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent(event.toString(), bundle);
    }

    public void logPurchase(SubscriptionManager.SubscriptionView view, String source, boolean featureExpanded)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, view.product.price.currencyCode);
        // Example: amountMicros 4,990,000 is cast to float before dividing, giving 4.99 instead of
        // a truncated 4.
        bundle.putFloat(FirebaseAnalytics.Param.VALUE, (float) view.product.price.amountMicros / 1000000);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, view.product.title);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Subscription");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, view.product.sku.id);
        bundle.putString(EventParameter.SOURCE.toString(), source);
        bundle.putBoolean(EventParameter.FEATURE_EXPANDED.toString(), featureExpanded);
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
    }

    public void logRatingEvent(AnalyticsEvent event)
    {
        // The flag is written before logging, so it is set even while firebaseAnalytics is null,
        // and shouldShowRatingPrompt then returns false for good.
        prefs.edit().putBoolean("KEY_HAS_INTERACTED_WITH_RATING_PROMPT", true).apply();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, EventCategory.RATING.toString());
        // Negative maps to 0 and positive to 5; any other event passed here carries no value.
        if (event == AnalyticsEvent.RATE_NEGATIVELY) {
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 0);
        } else if (event == AnalyticsEvent.RATE_POSITIVELY) {
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 5);
        }
        logEventWithBundle(event, bundle);
    }

    public void logShare()
    {
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, new Bundle());
    }

    public void logSketchEvent(AnalyticsEvent event)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, EventCategory.SKETCH_EVENT.toString());
        // The connection type is added only when getServerType returns non-null.
        String conn = appState.getServerType();
        if (conn != null) {
            bundle.putString(EventParameter.CONNECTION_TYPE.toString(), conn);
        }
        logEventWithBundle(event, bundle);
    }

    public void logScreenView(String source)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "Subscribe");
        bundle.putString("source", source);
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void logEventWithSource(AnalyticsEvent event, int source)
    {
        Bundle bundle = new Bundle();
        // SourceNames turns the int source into the name that is logged.
        bundle.putString(EventParameter.SOURCE.toString(), SourceNames.getSourceName(source));
        logEventWithBundle(event, bundle);
    }

    public void logUpsellAction(AnalyticsEvent event, int featureCode)
    {
        // The feature code is recorded as the source parameter.
        logEventWithSource(event, featureCode);
    }

    // the e-mail list row's buttons (NotificationPanel)
    public void logClick(AnalyticsEvent event)
    {
        // Goes through logEmailListEvent, so decline and submit clicks also mark the prompt as
        // answered.
        logEmailListEvent(event);
    }

    // discovery and cable events (ServerManager)
    public void track(AnalyticsEvent event)
    {
        logSketchEvent(event);
    }

    public void setFirebaseAnalytics(FirebaseAnalytics analytics)
    {
        firebaseAnalytics = analytics;
    }

    public boolean shouldShowEmailPrompt()
    {
        // Needs at least 5 connects spread over at least 2 distinct days.
        final long CORE_ACTIVE_USAGE_SESSIONS = 5;
        final long CORE_ACTIVE_DAYS_USED = 2;

        if (!remoteConfig.getBoolean("email_prompt_notification_enabled")) {
            return false;
        }

        if (prefs.getBoolean("KEY_HAS_INTERACTED_WITH_EMAIL_LIST_PROMPT", false)) {
            return false;
        }
        // The rating prompt wins. Example: 12 connects on 3 days with rating enabled and
        // unanswered returns false here; 7 connects on 2 days passes on, since the rating prompt
        // needs 10 and 3.
        if (shouldShowRatingPrompt()) {
            return false;
        }

        long appConnectionCount = prefs.getLong("KEY_CONNECTION_COUNT", 0);
        long appConnectionDays = prefs.getLong("KEY_CONNECTION_DAYS_COUNT", 0);

        return appConnectionCount >= CORE_ACTIVE_USAGE_SESSIONS && appConnectionDays >= CORE_ACTIVE_DAYS_USED;
    }

    public boolean shouldShowRatingPrompt()
    {
        // Needs at least 10 connects over at least 3 distinct days; both must hold.
        final long CORE_ACTIVE_USAGE_SESSIONS = 10;
        final long CORE_ACTIVE_DAYS_USED = 3;

        if (!remoteConfig.getBoolean("rating_notification_enabled")) {
            return false;
        }

        if (prefs.getBoolean("KEY_HAS_INTERACTED_WITH_RATING_PROMPT", false)) {
            return false;
        }

        long appConnectionCount = prefs.getLong("KEY_CONNECTION_COUNT", 0);
        long appConnectionDays = prefs.getLong("KEY_CONNECTION_DAYS_COUNT", 0);

        return appConnectionCount >= CORE_ACTIVE_USAGE_SESSIONS && appConnectionDays >= CORE_ACTIVE_DAYS_USED;
    }

    public void saveUserEmail(String emailAddress)
    {
        // The address is stored locally first, so it is kept even if the submission fails.
        prefs.edit().putString("KEY_PREF_USER_EMAIL", emailAddress).apply();
        new Thread(() -> submitEmail(emailAddress)).start();
    }
}
