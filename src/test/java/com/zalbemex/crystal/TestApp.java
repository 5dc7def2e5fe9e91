package com.zalbemex.crystal;

import android.content.ComponentName;
import android.content.Intent;

import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.ArtboardNavigator;
import com.zalbemex.crystal.analytics.DisplaySettings;
import com.zalbemex.crystal.analytics.DocumentDownloadManager;
import com.zalbemex.crystal.analytics.DocumentStatusManager;
import com.zalbemex.crystal.analytics.PageManager;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.analytics.SubscriptionManager;

import java.lang.reflect.Field;
import java.util.Arrays;

// Robolectric runs the app as this subclass of App (its Test<Name> convention). Each test gets a new application,
// as a new process would: the app's singletons of the test before are dropped, and the host is set up first.
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            // The old manager's discovery is stopped before it is dropped, so it can't keep
            // delivering results into the new application.
            ServerManager old = (ServerManager) singleton(ServerManager.class).get(null);
            if (old != null) {
                old.stopDiscovery();
            }
            // Each listed class must declare a static field named instance. A missing field ends
            // up as an IllegalStateException when the application is created.
            for (Class<?> type : Arrays.asList(ServerManager.class, Analytics.class, ArtboardNavigator.class,
                    PageManager.class, DocumentStatusManager.class, DocumentDownloadManager.class,
                    DisplaySettings.class, SubscriptionManager.class)) {
                singleton(type).set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Done before super.onCreate so the app's own startup already finds the host's services.
        TestHost.bindUsbService(this);
        TestHost.hostDownloadService(this);
        super.onCreate();
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        // Records every foreground start so tests can check which services were started.
        TestHost.started.add(service);
        return super.startForegroundService(service);
    }

    private static Field singleton(Class<?> type) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on the class itself, not inherited ones.
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }
}
