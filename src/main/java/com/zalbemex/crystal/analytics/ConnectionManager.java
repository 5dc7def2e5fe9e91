package com.zalbemex.crystal.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalbemex.crystal.App;
import com.zalbemex.crystal.ModelInterfaces.ServerListener;
import com.zalbemex.crystal.ServerListObserver;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.SketchCloudServer;

import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * The server browser the main screen's fragments and the settings use. ServerManager (the only instance) holds
 * the servers, their discovery and the connection; this holds only what it lacks: the list's state and its
 * observers, Wi-Fi switching, connecting to a Sketch Cloud link, and the stored Sketch Cloud sign-in.
 */
public abstract class ConnectionManager {

    /**
     * The state the server list shows: Wi-Fi off, still searching (no servers yet) or loaded.
     */
    public enum State {
        SEARCHING,
        LOADED,
        WIFI_OFF
    }

    /** Preference key of the stored Sketch Cloud sign-in (its token). */
    public static final String KEY_CLOUD_CREDENTIALS = "KEY_SKETCH_CLOUD_CREDENTIALS";

    /**
     * Copy-on-write, so an observer can add or remove observers while being notified without
     * disturbing the loop in progress.
     */
    private final CopyOnWriteArrayList<ServerListObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Wi-Fi broadcasts are posted through this so that observers hear them on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean observing;

    private final ServerListener serverListListener = new ServerListener() {
        @Override
        public void onServersChanged() {
            notifyListUpdated();
        }

        @Override
        public void onCableChanged() {
            notifyListUpdated();
        }
    };

    /**
     * Registered with the application on the first observer. Any Wi-Fi state change refreshes both
     * list and state.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainHandler.post(ConnectionManager.this::notifyListUpdated);
        }
    };

    protected ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return ServerManager.getInstance();
    }

    // What ServerManager already has.
    public abstract void connectToServer(BaseServer target);

    public abstract DataList<BaseServer> getServers();

    public abstract void addListener(ServerListener listener);

    public abstract void restartDiscovery();

    /**
     * Wi-Fi off takes precedence over the server count. Without a Wi-Fi service the state follows
     * the list alone, and an empty list reads as still searching.
     */
    public State getState() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            return State.WIFI_OFF;
        }
        return getServers().isEmpty() ? State.SEARCHING : State.LOADED;
    }

    public DataList<BaseServer> getServerList() {
        return getServers();
    }

    public void refreshServers() {
        restartDiscovery();
    }

    /**
     * Does nothing without a Wi-Fi service. The resulting change reaches observers through the
     * Wi-Fi receiver.
     */
    public void enableWifi() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /** Opens the Sketch Cloud document a share link names. */
    public void connectToUri(Uri uri) {
        Timber.d("connectToUri: " + uri);
        connectToServer(new SketchCloudServer(uri));
    }

    /**
     * The first observer hooks the server listener and the Wi-Fi receiver, once for all observers.
     * A repeated add keeps a single entry, but the observer still gets the current state and list
     * at once.
     */
    public void addListener(ServerListObserver observer) {
        if (!observing) {
            observing = true;
            addListener(serverListListener);
            App.getInstance().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        observer.onStateChanged();
        observer.onServerListUpdated();
    }

    /**
     * Only drops the observer. The hooks set up by the first addListener stay in place.
     */
    public void removeListener(ServerListObserver observer) {
        observers.remove(observer);
    }

    /**
     * True for any stored token; it is not checked against the server.
     */
    public boolean hasStoredCredentials() {
        return getStoredCredentials() != null;
    }

    public void clearCredentials() {
        preferences().edit().remove(KEY_CLOUD_CREDENTIALS).apply();
    }

    /** The stored Sketch Cloud sign-in token, or null. */
    public static String getStoredCredentials() {
        return preferences().getString(KEY_CLOUD_CREDENTIALS, null);
    }

    /** Keeps a Sketch Cloud sign-in token for the next connection (null forgets it). */
    public static void storeCredentials(String token) {
        preferences().edit().putString(KEY_CLOUD_CREDENTIALS, token).apply();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    /**
     * Notifies list before state, the reverse of the order addListener uses for a new observer.
     */
    private void notifyListUpdated() {
        for (ServerListObserver observer : observers) {
            observer.onServerListUpdated();
            observer.onStateChanged();
        }
    }

    /**
     * May be null; both callers check for it.
     */
    private static WifiManager getWifiManager() {
        return (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
