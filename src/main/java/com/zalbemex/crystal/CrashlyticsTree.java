package com.zalbemex.crystal;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    private final int minPriority;

    public CrashlyticsTree(int minPriority) {
        this.minPriority = minPriority;
    }

    @Override
    protected boolean i(int priority) {
        return priority >= minPriority;
    }

    @Override
    protected void k(int priority, String t, String message, Throwable throwable) {
        LogFormatter.formatLogMessage(priority, t, message);
        FirebaseCrashlytics.getInstance()
           .log(message);
    }
}
