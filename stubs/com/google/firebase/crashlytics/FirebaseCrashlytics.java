// Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics (not served here):
// nothing is sent anywhere; log lines, exceptions and custom keys are kept in memory so a run can read them.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
    private final Map<String, String> customKeys = new ConcurrentHashMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logs.add(String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, String.valueOf(value));
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, String.valueOf(value));
    }

    public void setCustomKey(String key, long value) {
        customKeys.put(key, String.valueOf(value));
    }

    public void setCustomKey(String key, float value) {
        customKeys.put(key, String.valueOf(value));
    }

    /** What {@link #log} received (stand-in only). */
    public List<String> getLoggedMessages() {
        return logs;
    }

    /** What {@link #recordException} received (stand-in only). */
    public List<Throwable> getRecordedExceptions() {
        return exceptions;
    }

    /** The custom keys set so far, as text (stand-in only). */
    public Map<String, String> getCustomKeys() {
        return customKeys;
    }
}
