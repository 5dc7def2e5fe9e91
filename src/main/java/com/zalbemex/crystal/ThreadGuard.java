/*
 * Checks the current thread by comparing its Looper with the main Looper. A failed check does not
 * throw: it records a non-fatal RuntimeException with Firebase Crashlytics, and execution
 * continues.
 */
package com.zalbemex.crystal;

import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ThreadGuard {

    public static void assertMainThread() {
        if (!isMainThread()) {
            final Throwable t = new RuntimeException("Not running on main thread!");
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    public static void assertNotMainThread() {
        if (isMainThread()) {
            final Throwable t = new RuntimeException("Not running on main thread!");
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
