/*
 * Keeps one shared list of mirror servers, connects to a chosen one and relays what happens on
 * that connection to registered ServerListeners. Wi-Fi servers come from DNS-SD discovery through
 * NsdManager, where each found service is resolved one at a time and added to the list ranked by
 * how often it was connected to before. USB servers come from messages sent back by a bound
 * UsbStreamerService, and an emulator build gets a fixed loopback entry. Changes to the server
 * list are posted to a main-looper handler. connectToServer needs server to be null, and server is
 * cleared only when the connection reports DISCONNECTED, so a disconnect must finish before the
 * next connect.
 */
package com.zalbemex.crystal.analytics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.jaredrummler.android.device.DeviceName;
import com.zalbemex.crystal.App;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.FeedbackUtils;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.ModelInterfaces.ArtboardListener3;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageDownloader;
import com.zalbemex.crystal.ModelInterfaces.ServerListener;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.WifiNetworkInfo;
import com.zalbemex.crystal.connections.ConnectionBase;
import com.zalbemex.crystal.connections.ConnectionStatus;
import com.zalbemex.crystal.connections.ListenerConnection;
import com.zalbemex.crystal.connections.LocalServerConnection;
import com.zalbemex.crystal.connections.ServerConnection;
import com.zalbemex.crystal.connections.SketchCloudConnection;
import com.zalbemex.crystal.connections.UsbConnection;
import com.zalbemex.crystal.connections.UsbStreamerService;
import com.zalbemex.crystal.connections.WebsocketConnection;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.LocalServer;
import com.zalbemex.crystal.models.servers.SketchCloudServer;
import com.zalbemex.crystal.models.servers.UsbServer;
import com.zalbemex.crystal.models.servers.WebsocketServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Lazily created singleton. It receives connection callbacks as an ArtboardListener3 and fans them
 * out to the ServerListeners in listeners.
 */
public class ServerManager extends ConnectionManager implements ArtboardListener3 {
  /**
   * Set by the first getInstance call and never replaced afterwards.
   */
  private static ServerManager instance;

  /**
   * Physical USB state, set only by UsbMessageHandler; COMMS_ESTABLISHED is the only value that
   * puts a UsbServer entry in the list.
   */
  public enum CableState {
    CABLE_DISCONNECTED,
    CABLE_CONNECTED,
    COMMS_ESTABLISHED,
    ERROR
  }

  /**
   * Tracks the suspend and recover cycle of the current connection: SUSPENDED becomes
   * ATTEMPTING_CONNECTION on the next connecting state and NONE once the connection is stable
   * again.
   */
  public enum ConnectionState {
    NONE,
    SUSPENDED,
    ATTEMPTING_CONNECTION
  }


  /**
   * Pages of the connected document; any mutation calls notifyPagesChanged through the listener
   * added in the constructor.
   */
  private final DataList<Page> pages = new DataList<>();
  private ConnectionState connectionState = ConnectionState.NONE;

  CableState cableState = CableState.CABLE_DISCONNECTED;
  /**
   * Servers shown for selection, mutated only from tasks posted to handler; any mutation calls
   * notifyServersChanged.
   */
  private final DataList<BaseServer> servers = new DataList<>();
  private ListenerConnection connection;
  // the last state onConnectionStateChanged acted on
  private ConnectionStatus notifiedStatus;
  /**
   * Services found while a resolve is running wait here, because resolving is kept to one at a
   * time.
   */
  private final Queue<NsdServiceInfo> pendingServices = new ArrayDeque<>();
  private final WifiManager wifiManager;
  private final ConnectivityManager connectivityManager;
  private BaseServer server;
  private ManifestContent manifest;

  private NsdManager nsdManager;
  private boolean discovering;

  private NsdManager.DiscoveryListener discoveryListener;

  /**
   * True while a resolve is in flight; cleared only when a result arrives and the queue is empty.
   */
  private boolean resolving;

  private NsdManager.ResolveListener resolveListener;
  /**
   * Set when the USB service binds and cleared when it disconnects.
   */
  Messenger usbMessenger = null;
  /**
   * The handler is built with no looper argument, so USB messages are handled on the looper of the
   * thread that first calls getInstance.
   */
  final Messenger replyMessenger = new Messenger(new UsbMessageHandler(this));

  /**
   * initServices runs first so the NSD listeners exist before anything can start discovery.
   */
  private ServerManager() {
    initServices();
    wifiManager =
        (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context
                                                                                       .CONNECTIVITY_SERVICE);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    WifiReceiver wifiReceiver = new WifiReceiver();
    App.getInstance().registerReceiver(wifiReceiver, intentFilter);
    // Preferences are assigned here, before any resolve callback can read the server counts or
    // autoconnect keys.
    preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    initDeviceInfo();

    pages.addMutationListener(this::notifyPagesChanged);
    servers.addMutationListener(this::notifyServersChanged);

    // The loopback entry is added through handler.post, like every other change to the server
    // list. Port and host can be overridden with system properties.
    if (isEmulator()) {
      try {
        NsdServiceInfo devLoopbackServer = new NsdServiceInfo();
        devLoopbackServer.setPort(Integer.getInteger("crystal.devloopback.port", 12414));
        devLoopbackServer.setHost(InetAddress.getByName(System.getProperty("crystal.devloopback.host", "10.0.2.2")));
        handler.post(() -> addDevLoopbackServer(devLoopbackServer));
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds the resolve and discovery listeners. Found services go through queueResolve, and each
   * resolve result either starts the next queued resolve or clears resolving.
   */
  private void initServices() {
    nsdManager = (NsdManager) App.getInstance().getSystemService(Context.NSD_SERVICE);
    resolveListener = new NsdManager.ResolveListener() {
      @Override
      public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        // Called when the resolve fails.
        Timber.i("Resolve Failed. " + serviceInfo);
        // Internal and already-active errors count as soft: the same service is resolved again at
        // once. Every other code drops that service.
        switch (errorCode) {
        case NsdManager.FAILURE_INTERNAL_ERROR:
        case NsdManager.FAILURE_ALREADY_ACTIVE:
          Timber.w("Resolve soft failure");
          nsdManager.resolveService(serviceInfo, this);
          break;
        case NsdManager.FAILURE_MAX_LIMIT:
        default:
          Timber.e("Resolve failed for " + serviceInfo.getServiceName() + ": " + errorCode);
          // this one is given up: resolve the next one found
          if (!pendingServices.isEmpty()) {
            nsdManager.resolveService(pendingServices.poll(), this);
          } else {
            resolving = false;
          }
          break;
        }
      }

      private boolean isIpv4Address(NsdServiceInfo serviceInfo) {
        String address = serviceInfo.getHost().getHostAddress();
        try {
          if (address == null || address.isEmpty()) {
            return false;
          }
          String[] addressParts = address.split("\\.");
          if (addressParts.length != 4) {
            return false;
          }
          for (String part : addressParts) {
            int p = Integer.parseInt(part);
            if (p < 0 || p > 255) {
              return false;
            }
          }
          // split drops trailing empty parts, so 1.2.3.4. would count four parts; this check
          // rejects it.
          return !address.endsWith(".");
        } catch (NumberFormatException ignored) {
          return false;
        }
      }

      @Override
      public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Timber.i("Resolve Succeeded. " + serviceInfo);
        // The next queued resolve starts before this result is filtered, so a rejected address
        // does not stall the queue.
        if (!pendingServices.isEmpty()) {
          nsdManager.resolveService(pendingServices.poll(), this);
        } else {
          resolving = false;
        }
        if (!isIpv4Address(serviceInfo)) {
          Timber.w("ignoring non IPV4 addresses");
          return;
        }


        // Takes the first parenthesised part of the service name as the display name. A name like
        // Mirror (Desk) gives Desk, and a name without parentheses is kept whole.
        Matcher m = Pattern.compile("\\((.*?)\\)").matcher(serviceInfo.getServiceName());
        String serviceName = serviceInfo.getServiceName();

        if (m.find()) {
          serviceName = m.group(1);
        }

        if (serviceName == null) {
          Timber.w("Null name received for server");
          Timber.w(serviceInfo.toString());
          return;
        }

        Timber.d("onServiceResolved 1 mServerList: " + servers.size());
        String finalServiceName = serviceName;
        final WebsocketServer server = new WebsocketServer(finalServiceName, serviceInfo);
        // The list is changed on the main looper. A server already listed only gets its service
        // info refreshed, so a re-resolved service keeps its place.
        handler.post(() -> {
          if (!servers.contains(server)) {
            Timber.d("onServiceResolved 3 mServerList: " + servers.size());
            Analytics.getInstance().track(AnalyticsEvent.WIFI_DEVICE_DISCOVERED);
            // Inserts before the first non-USB entry whose stored connect count is lower, and
            // appends when none is lower. Example: [USB, A=5, B=2] plus C=3 gives [USB, A, C, B].
            // Equal counts go after.
            int insertIndex = servers.size();
            for (int i = 0; i < servers.size(); i++) {
              BaseServer serverI = servers.get(i);
              if (!(serverI instanceof UsbServer)) {
                final int oldCount = preferences.getInt(buildServerCountKey(server), 0);
                final int currentI = preferences.getInt(buildServerCountKey(serverI), 0);
                if (oldCount > currentI) {
                  insertIndex = i;
                  break;
                }
              }
            }
            servers.add(insertIndex, server);
          } else {
            Timber.d("onServiceResolved 2 mServerList: " + servers.size());

            WebsocketServer oldEntry = (WebsocketServer) servers.get(servers.indexOf(server));
            oldEntry.setServiceInfo(server.getServiceInfo());
          }
          // Runs for new and refreshed entries alike; autoConnect itself limits this to one
          // attempt.
          autoConnect(server);
          Timber.d("onServiceResolved 4 mServerList: " + servers.size());
        });
      }
    };
    discoveryListener = new NsdManager.DiscoveryListener() {
      @Override
      public void onDiscoveryStarted(String regType) {
        Timber.d("Service discovery started: " + regType);
      }

      private void removeServers(List<BaseServer> serversToRemove) {
        servers.removeItems(serversToRemove);
      }

      @Override
      public void onServiceFound(NsdServiceInfo service) {
        Timber.d("onServiceFound service: " + service);
        Timber.d("Service discovery success" + service);
        // Only _http._tcp. services whose name has the expected prefix are resolved; others are
        // logged or ignored.
        if (!service.getServiceType().equals("_http._tcp.")) {
          Timber.d("Unknown Service Type: " + service.getServiceType());
        } else if (service.getServiceName().startsWith("Sketch Mirror")) {
          Timber.d("Beginning resolution");
          queueResolve(service);
        }
      }

      @Override
      public void onServiceLost(NsdServiceInfo service) {
        // When the network service is no longer available.
        List<BaseServer> serverList = new ArrayList<>();
        for (BaseServer server : servers) {
          if (server instanceof WebsocketServer) {
            WebsocketServer wsServer = (WebsocketServer) server;
            if (wsServer.isFromService(service)) {
              serverList.add(wsServer);
            }
          }
        }
        handler.post(() -> removeServers(serverList));
      }

      @Override
      public void onDiscoveryStopped(String serviceType) {
        Timber.d("Discovery stopped: " + serviceType);
      }

      // The flag is reset so a later startDiscovery can try again.
      @Override
      public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Timber.e("Discovery start failed: Error code:" + errorCode);
        discovering = false;
      }

      @Override
      public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Timber.e("Discovery stop failed: Error code:" + errorCode);
      }
    };
  }

  /**
   * Starts with the library's synchronous device name and requests the fuller market name, which
   * onDeviceInfoReceived stores when it arrives.
   */
  private void initDeviceInfo() {
    deviceInfo = String.format("%s", DeviceName.getDeviceName());
    DeviceName.with(App.getInstance()).request(this::onDeviceInfoReceived);
  }

  /**
   * Connects only when the autoconnect flag is stored for this Wi-Fi network and server name, no
   * server is held yet, and no auto-connection was made before. This class sets
   * autoConnectAttempted but never clears it.
   */
  private void autoConnect(WebsocketServer server) {
    final String key = buildAutoConnectKey(server, wifiManager, connectivityManager);
    if (preferences.getBoolean(key, false)) {
      if (!autoConnectAttempted) {
        if (this.server == null) {
          autoConnectAttempted = true;
          connectToServer(server);
        } else {
          Timber.w("Trying to auto-connect to server when we already have a cached server");
        }
      } else {
        Timber.d("We've already performed an auto-connection for this session");
      }
    }
  }

  private String deviceInfo;
  private boolean autoConnectAttempted;
  private final SharedPreferences preferences;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Copy-on-write, so a listener may add or remove listeners during one of the notification loops
   * without breaking the iteration.
   */
  private final CopyOnWriteArrayList<ServerListener> listeners = new CopyOnWriteArrayList<>();
  boolean serviceBound;
  /**
   * On connect it keeps the service messenger and registers replyMessenger, so service messages
   * reach UsbMessageHandler.
   */
  private ServiceConnection usbConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      usbMessenger = new Messenger(service);
      Timber.d("usb connection attached.");
      try {
        // Register this client so the service replies to replyMessenger
        Message msg = Message.obtain(null, UsbStreamerService.MSG_REGISTER_CLIENT);
        msg.replyTo = replyMessenger;
        usbMessenger.send(msg);
      } catch (RemoteException e) {
      }
      Timber.d("usb connection  remote_service_connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Timber.d("Disconnected.");

      usbMessenger = null;
      bindUsbService();
    }
  };

  /**
   * serviceBound keeps bindService from being called twice; BIND_AUTO_CREATE creates the service
   * if it is not running.
   */
  private void bindUsbService() {
    if (!serviceBound) {
      App.getInstance()
          .bindService(new Intent(App.getInstance(), UsbStreamerService.class), usbConnection,
                       Context.BIND_AUTO_CREATE);
      serviceBound = true;
      Timber.d("Binding.");
    }
  }

  /**
   * Not synchronized: the first call creates the instance, registers the Wi-Fi receiver and may
   * start the device-name lookup.
   */
  public static ServerManager getInstance() {
    if (instance == null) instance = new ServerManager();
    return instance;
  }

  /**
   * Key per Wi-Fi network and server. Example: network HomeNet and server Desk give
   * autoconnect_HomeNet_Desk, and with no Wi-Fi name it is autoconnect_nowifi_Desk.
   */
  public static String buildAutoConnectKey(WebsocketServer server, WifiManager wifiManager,
                                           ConnectivityManager connectivityManager) {
    String wifiName = WifiNetworkInfo.getCurrentNetworkName(wifiManager, connectivityManager);
    if (wifiName == null) wifiName = "nowifi";
    return "autoconnect_" + wifiName + "_" + server.name;
  }

  /**
   * Same key with _prompted added, for example autoconnect_HomeNet_Desk_prompted.
   */
  public static String buildPromptedKey(WebsocketServer server, WifiManager wifiManager,
                                        ConnectivityManager connectivityManager) {
    return buildAutoConnectKey(server, wifiManager, connectivityManager) + "_prompted";
  }

  /**
   * For server Desk this gives server_'Desk'_count. incrementServerCount raises the stored value
   * and onServiceResolved reads it for ranking.
   */
  public static String buildServerCountKey(BaseServer server) {
    return "server_'" + server.name + "'_count";
  }

  public void addListener(ServerListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ServerListener listener) {
    listeners.remove(listener);
  }

  // The names the artboard screen's navigator calls.
  public void start() {
    // Same as startServices.
    startServices();
  }

  public List<Float> getBackgroundColorComponents() {
    return getFlowColors();
  }

  public BaseServer getCurrentSelection() {
    return getServer();
  }

  /**
   * Stops discovery, posts a clear of the list, then restarts USB binding, discovery and USB state
   * after 2000 ms on the main looper.
   */
  public void restartDiscovery() {
    stopDiscovery();
    handler.post(servers::clear);
    handler.postDelayed(this::startServices, 2000);
  }

  /**
   * Binding is guarded and discovery is guarded by discovering, so calling this again leaves the
   * binding and discovery as they are; updateUsbState rebuilds the USB entry each time.
   */
  public void startServices() {
    bindUsbService();
    startDiscovery();
    updateUsbState();
  }

  /**
   * discovering is cleared before the stop call, so a later startDiscovery is allowed even if
   * stopping throws.
   */
  public void stopDiscovery() {
    if (discovering) {
      discovering = false;
      try {
        nsdManager.stopServiceDiscovery(discoveryListener);
      } catch (IllegalArgumentException e) {
        Timber.e(e, "Service discovery not active to stop");
      }
    }
  }

  /**
   * A second call while a server is held is only logged. server is cleared only when the
   * connection reports DISCONNECTED.
   */
  public void connectToServer(BaseServer target) {
    if (this.server != null) {
      Timber.w("Trying to connect to server when we already have a cached server");
      return;
    }
    // Image caches are cleared on the pool thread, while the connection is set up on the calling
    // thread.
    ThreadPools.getDefaultPool().execute(this::clearImageCaches);
    this.server = target;
    ConnectionBase connection;
    if (target instanceof LocalServer) {
      LocalServer localServer = (LocalServer) target;

      connection = new LocalServerConnection(App.getInstance(), localServer);
    } else if (target instanceof WebsocketServer) {
      WebsocketServer wsServer = (WebsocketServer) target;
      // Only Wi-Fi servers raise the connect count used for ranking.
      incrementServerCount(wsServer);
      connection = new WebsocketConnection(App.getInstance(), wsServer);
    } else if (target instanceof SketchCloudServer) {
      SketchCloudServer cloudServer = (SketchCloudServer) target;
      connection = new SketchCloudConnection(App.getInstance(), cloudServer.hostname);
    } else {
      // Any subclass not matched above is cast to UsbServer.
      UsbServer usbServer = (UsbServer) target;
      connection = new UsbConnection(usbServer);
    }
    // a new connection starts with no state notified yet
    notifiedStatus = null;
    // The device name captured here is the one in effect when the connection starts; a later
    // lookup result does not reach this connection.
    this.connection = new ServerConnection(App.getInstance(), connection, deviceInfo);
    this.connection.addListener(this);
    this.connection.start();
  }

  /**
   * Only asks the connection to stop. The manifest, pages and server are cleared later, when the
   * DISCONNECTED state arrives.
   */
  public void disconnect() {
    if (connection != null) {
      connection.stop();
    } else {
      Timber.w("Called disconnect when we had no server");
    }
  }

  /**
   * Returns null until a manifest arrives and again after a disconnect clears it.
   */
  public List<Float> getFlowColors() {
    return manifest == null ? null : manifest.flowColor;
  }

  public String getManifestId() {
    return manifest == null ? null : manifest.id;
  }

  public String getManifestName() {
    return manifest == null ? null : manifest.name;
  }

  public ConnectionState getConnectionState() {
    return connectionState;
  }

  public ImageDownloader getConnection() {
    return connection;
  }

  public ManifestContent getManifest() {
    return manifest;
  }

  public DataList<Page> getPages() {
    return pages;
  }

  /**
   * The same connection object, exposed under its export-options interface.
   */
  public ExportOptions getConnectionCallback() {
    return connection;
  }

  public BaseServer getServer() {
    return server;
  }

  public DataList<BaseServer> getServers() {
    return servers;
  }

  /**
   * Reports DISCONNECTED when no connection was ever made. After a disconnect the last connection
   * remains, so its own state is returned.
   */
  public ConnectionStatus getConnectionStatus() {
    if (connection != null) {
      return connection.getState();
    }

    return ConnectionStatus.DISCONNECTED;
  }

  /**
   * Maps the held server's type to a short label, or null when no server is held or its type is
   * unknown.
   */
  public String getServerType() {
    if (server == null) {
      return null;
    } else if (server instanceof LocalServer) {
      return "offline";
    } else if (server instanceof WebsocketServer) {
      return "wifi";
    } else if (server instanceof UsbServer) {
      return "usb";
    } else if (server instanceof SketchCloudServer) {
      return "cloud";
    } else {
      return null;
    }
  }

  @Override
  public void onSessionStarted() {
    for (ServerListener listener : listeners) {
      listener.onConnectingStarted();
    }
  }

  @Override
  public void onSessionStopped() {
    for (ServerListener listener : listeners) {
      listener.onSessionStopped();
    }
  }

  public boolean isCableConnected() {
    return cableState != CableState.CABLE_DISCONNECTED;
  }

  @Override
  public void onServerError(int statusCode) {
    for (ServerListener listener : listeners) {
      listener.onServerError();
    }
  }

  /**
   * Compares the accessory API version from the bundle with the app's resource value. If the
   * accessory value cannot be parsed it becomes -1, so the app counts as newer. Example: app 3 and
   * accessory 2 call onVersionCompared(true, ...), while equal versions call nothing.
   */
  private void handleAccessoryVersion(Bundle data) {
    if (data != null && data.getString("BUNDLE_KEY_VERSION") != null) {
      String accessoryVersionString = data.getString("BUNDLE_KEY_VERSION");
      int accessoryVersion = -1;
      try {
        accessoryVersion = Integer.parseInt(accessoryVersionString);
      } catch (NumberFormatException ignored) {
      }

      String appVersion = App.getInstance().getString(R.string.accessory_api_version);
      int appVersionInt = Integer.parseInt(appVersion);
      for (ServerListener listener : listeners) {
        if (appVersionInt > accessoryVersion) {
          listener
          .onVersionCompared(true, accessoryVersionString, appVersion);
        } else if (accessoryVersion > appVersionInt) {
          listener
          .onVersionCompared(false, accessoryVersionString, appVersion);
        }
      }
    }
  }

  /**
   * Stops the connection first, then tells listeners the disconnect was requested.
   */
  private void onDisconnectRequested() {
    disconnect();
    for (ServerListener listener : listeners) {
      listener.onDisconnectRequested();
    }
  }

  public boolean hasUsbError() {
    return cableState == CableState.ERROR;
  }

  @Override
  public void onArtboardRequested(Artboard artboard) {
    ThreadPools.getDefaultPool()
            .execute(() -> onArtboardChosen(artboard));
  }

  public boolean isCommsEstablished() {
    return cableState == CableState.COMMS_ESTABLISHED;
  }

  @Override
  public void onConnectionLost() {
    for (ServerListener listener : listeners) {
      listener.onConnectionLost();
    }
  }

  @Override
  public void onStarting() {
    for (ServerListener listener : listeners) {
      listener.onStarting();
    }
  }

  @Override
  public void onCredentialsNeeded(String accountName) {
    for (ServerListener listener : listeners) {
      listener.onCredentialsNeeded();
    }
  }

  @Override
  public void onConnectionStateChanged() {
    for (ServerListener listener : listeners) {
      listener.onConnectionStateChanged();
    }
    // transitions are posted and the state read on arrival: transitions that come together all read the newest
    // state, which is acted on once
    if (connection.getState() == notifiedStatus) {
      return;
    }
    notifiedStatus = connection.getState();
    switch (connection.getState()) {
    case CONNECTING:
    case SHAKING_HANDS:
      // A connecting state after a suspension is recorded as a recovery attempt; a first connect
      // leaves NONE unchanged.
      if (connectionState == ConnectionState.SUSPENDED) {
        connectionState = ConnectionState.ATTEMPTING_CONNECTION;
      }
      Timber.d("state change to connecting");
      for (ServerListener listener : listeners) {
        listener.onConnecting();
        listener.onConnectionStateChangedLate();
      }
      break;
    case STABLE:
      Timber.d("state change to stable");
      for (ServerListener listener : listeners) {
        listener.onStable();
        listener.onStableEntered();
      }

      // onConnectionStateChangedLate fires here only when recovering from SUSPENDED or
      // ATTEMPTING_CONNECTION, not on a first stable state.
      if (connectionState != ConnectionState.NONE) {
        connectionState = ConnectionState.NONE;
        for (ServerListener listener : listeners) {
          listener.onConnectionStateChangedLate();
        }
      }
      // Stored once any connection becomes stable and never cleared in this class.
      preferences.edit().putBoolean("KEY_HAS_CONNECTED_TO_SERVER", true).apply();
      break;
    case SUSPENDED:
      connectionState = ConnectionState.SUSPENDED;
      for (ServerListener listener : listeners) {
        listener.onSuspended();
        listener.onConnectionStateChangedLate();
      }
      break;
    case DISCONNECTED:
      // Clearing server here is what lets connectToServer accept the next target.
      manifest = null;
      connectionState = ConnectionState.NONE;
      pages.clear();
      server = null;
      for (ServerListener listener : listeners) {
        listener.onDisconnected();
      }
      break;
    case NO_CONNECTION:
      for (ServerListener listener : listeners) {
        listener.onNoConnection();
      }
      break;
    case DISCONNECTING:
      for (ServerListener listener : listeners) {
        listener.onDisconnecting();
      }
    default:
      break;
    }
  }

  @Override
  public void onServerChanged(String serverName) {
    for (ServerListener listener : listeners) {
      listener.onServerChanged();
    }
  }

  /**
   * Handles messages from the USB connection service
   */
  static class UsbMessageHandler extends Handler {
    private final ServerManager manager;

    UsbMessageHandler(ServerManager manager) {
      this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
      final int what = msg.what;
      Bundle bundle = msg.getData();
      // Message codes sent by UsbStreamerService
      switch (what) {
      case UsbStreamerService.MSG_NO_SKETCH_SERVER:
        manager.onDisconnectRequested();
        break;
      case UsbStreamerService.MSG_STREAM_CORRUPT:
        Timber.d("usb corrupt");
        // A corrupt stream sets ERROR, so updateUsbState removes the USB entry before listeners
        // hear of it.
        manager.cableState = CableState.ERROR;

        manager.updateUsbState();
        for (ServerListener listener : manager.listeners) {
          listener.onUsbCorrupt();
        }
        break;
      case UsbStreamerService.MSG_USB_CONNECTED:
        // A cable change alone does not touch the server list; the entry appears only with
        // MSG_ACCESSORY_CONNECTED.
        manager.cableState = CableState.CABLE_CONNECTED;
        Analytics.getInstance().track(AnalyticsEvent.USB_CABLE_CONNECTED);
        for (ServerListener l : manager.listeners) {
          l.onCableChanged();
        }
        break;
      case UsbStreamerService.MSG_USB_DISCONNECTED:
        manager.cableState = CableState.CABLE_DISCONNECTED;
        Analytics.getInstance().track(AnalyticsEvent.USB_CABLE_DISCONNECTED);
        for (ServerListener l : manager.listeners) {
          l.onCableChanged();
        }
        break;
      case UsbStreamerService.MSG_INCORRECT_VERSION:
        manager.handleAccessoryVersion(bundle);
        break;
      case UsbStreamerService.MSG_SUSPENDED:
        // Suspension falls back to CABLE_CONNECTED, which drops the USB entry from the list.
        manager.cableState = CableState.CABLE_CONNECTED;
        for (ServerListener l : manager.listeners) {
          l.onCableChanged();
        }
        manager.updateUsbState();
        break;
      case UsbStreamerService.MSG_ACCESSORY_CONNECTED:
        Timber.d("usb accessory connected");
        // Only this message makes updateUsbState add the USB entry.
        manager.cableState = CableState.COMMS_ESTABLISHED;
        Analytics.getInstance().track(AnalyticsEvent.USB_DEVICE_DISCOVERED);

        manager.updateUsbState();
        break;
      case UsbStreamerService.MSG_ACCESSORY_DISCONNECTED:
        Timber.d("usb accessory disconnected");
        manager.cableState = CableState.CABLE_CONNECTED;

        manager.updateUsbState();
        break;
      }
    }
  }

  @Override
  public void onManifestReceived(ManifestContent manifestModel) {
    manifest = manifestModel;
  }

  @Override
  public void onFlowColorsReceived(List<Float> manifestFlowColor) {
    for (ServerListener listener : listeners) {
      listener.onFlowColorsChanged();
    }
  }

  @Override
  public void onPagesUpdated(List<Page> newPages) {
    Timber.d("onPagesUpdated");
    // replace triggers the pages mutation listener, which calls onPagesChanged for each listener.
    pages.replace(newPages);
  }

  @Override
  public void onArtboardAutoSelect(Artboard artboard) {
    // Auto-selection is on unless the preference was saved as false.
    if (preferences.getBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", true)) {
      for (ServerListener listener : listeners) {
        listener.onArtboardAutoSelected(artboard.id);
      }
    }
  }

  /**
   * The credentials go to the current connection; with none, the call is only logged.
   */
  public void provideCredentials(String text, String password) {
    if (connection != null) {
      connection.provideCredentials(text, password);
    } else {
      Timber.w("Called provideCredentials when we had no server");
    }
  }

  private void clearImageCaches() {
    ImageHelper.clearAllCaches(handler);
  }

  public class WifiReceiver extends BroadcastReceiver {

    private void clearServers() {
      servers.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Timber.d("WifiReceiver: " + action);
      if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        Timber.d("WifiReceiver state: " + wifiState);
        switch (wifiState) {
        case WifiManager.WIFI_STATE_DISABLED:
          Timber.d("wifi state is disabled");
          handler.post(this::clearServers);
          break;
        }
      }

      if (NsdManager.ACTION_NSD_STATE_CHANGED.equals(action)) {
        int nsdState = intent.getIntExtra(NsdManager.EXTRA_NSD_STATE, -1);
        Timber.d("WifiReceiver nsd state: " + nsdState);
      }

      updateUsbState();
    }
  }

  private void addUsbServer() {
    // Always inserted at the top of the list.
    servers.add(0, new UsbServer());
  }

  private void notifyPagesChanged() {
    for (ServerListener l : listeners) {
      l.onPagesChanged();
    }
  }

  private void notifyServersChanged() {
    for (ServerListener l : listeners) {
      l.onServersChanged();
    }
  }

  /**
   * Added after any servers already listed and never ranked by connect count.
   */
  private void addDevLoopbackServer(NsdServiceInfo info) {
    servers.add(new WebsocketServer("Dev loopback", info));
  }

  private void notifyArtboardSelected(Artboard artboard) {
    for (ServerListener l : listeners) {
      l.onArtboardUpdated(artboard.id);
    }
  }

  private void onArtboardChosen(Artboard artboard) {
    ImageHelper.deleteArtboardImages(App.getInstance(), artboard, getConnectionCallback());
    handler.post(() -> notifyArtboardSelected(artboard));
  }

  private void removeServers(List<BaseServer> serversToRemove) {
    servers.removeItems(serversToRemove);
  }


  private void incrementServerCount(WebsocketServer server) {
    // Read and write are separate steps, and apply saves asynchronously. Example: a stored 4
    // becomes 5.
    String key = buildServerCountKey(server);
    int count = preferences.getInt(key, 0);
    preferences.edit().putInt(key, count + 1)
               .apply();
  }

  /**
   * Collects the USB entries now and posts their removal, so removal runs on the main looper after
   * any earlier posted changes.
   */
  private void removeUsbServers() {
    List<BaseServer> serverList = new ArrayList<>();
    for (final BaseServer server : servers) {
      if (server instanceof UsbServer) {
        serverList.add(server);
      }
    }
    handler.post(() -> removeServers(serverList));
  }

  /**
   * Starts a resolve only when none is running; otherwise the service waits until the resolve
   * listener polls it. Example: three services found close together are resolved in the order
   * found.
   */
  private void queueResolve(NsdServiceInfo serviceInfo) {
    Timber.d("resolveService 1");
    pendingServices.add(serviceInfo);
    if (!resolving) {
      Timber.d("resolveService 2");
      resolving = true;
      NsdServiceInfo infoToPoll = pendingServices.poll();
      if (infoToPoll != null) {
        Timber.d("resolveService 3: " + infoToPoll.toString());
        Timber.d("resolveService 3: " + infoToPoll.getServiceName());
        Timber.d("resolveService 3: " + resolveListener);
        nsdManager.resolveService(infoToPoll, resolveListener);
      }
    }
  }

  private boolean isEmulator() {
    // Matches emulator build fingerprints, or can be forced with the crystal.devloopback system
    // property.
    return Build.FINGERPRINT.contains("generic") || Boolean.getBoolean("crystal.devloopback");
  }

  private void onDeviceInfoReceived(DeviceName.DeviceInfo result, Exception e) {
    // On failure the earlier name from initDeviceInfo stays in use.
    if (e == null) {
      String info = String.format("%s %s", FeedbackUtils.getDeviceName(result.manufacturer), result.marketName);
      deviceInfo = info;
    }
  }

  private void startDiscovery() {
    // Set before the call so repeated starts are ignored; a start failure resets it in
    // onStartDiscoveryFailed.
    if (!discovering) {
      discovering = true;
      try {
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
      } catch (IllegalArgumentException e) {
        Timber.e(e, "Service discovery already active");
      }
    }
  }

  private void updateUsbState() {
    // The removal is posted before the add, and the main looper runs them in that order, so at
    // most one fresh USB entry ends up first in the list.
    removeUsbServers();
    if (cableState == CableState.COMMS_ESTABLISHED) {
      handler.post(this::addUsbServer);
    }
  }
}
