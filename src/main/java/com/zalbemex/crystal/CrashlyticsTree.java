/*
 * Timber tree that sends each log at or above a minimum priority to Crashlytics as a formatted log
 * line, and records any attached throwable as an exception.
 */
package com.zalbemex.crystal;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    private final int minPriority;

    public CrashlyticsTree(int minPriority) {
        this.minPriority = minPriority;
    }

    @Override
    protected boolean isLoggable(int priority) {
        // App plants this tree with Log.DEBUG, so VERBOSE messages are dropped.
        return priority >= minPriority;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        message = LogFormatter.formatLogMessage(priority, tag, message);
        FirebaseCrashlytics.getInstance()
           .log(message);
        if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }
}
