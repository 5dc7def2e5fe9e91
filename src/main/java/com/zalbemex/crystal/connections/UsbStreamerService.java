/*
 * A bound Android service that finds a USB accessory, opens it, and relays traffic between that
 * stream and clients registered through a Messenger. Accessories are found in three ways: by
 * polling after creation or a power connection, by attach broadcasts, or by a start command.
 * connectToAccessory checks plug state, manufacturer and version, and requests permission when
 * needed. Each incoming message resets an inactivity timer and announces the connection, then goes
 * to every client as JSON, an image path or a status code, while clients' JSON goes back through
 * forwardToStream. Heartbeats run every 5 s on a main-looper handler while a stream exists, and a
 * closed stream, unplugging or a corrupt stream kills the process.
 */
package com.zalbemex.crystal.connections;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.connections.Messages.LabeledText;
import com.zalbemex.crystal.connections.Messages.PlainText;
import com.zalbemex.crystal.connections.Messages.TextBase;
import com.zalbemex.crystal.models.Heartbeat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class UsbStreamerService extends Service implements UsbConnection2.ConnectionListener {

    /**
     * 2.5f * 3 * 1000 rounds to 7500, so the stream counts as inactive after 7.5 s without a
     * message, one and a half of the 5 s heartbeat periods.
     */
    private static final long INACTIVITY_TIMEOUT_MS = Math.round(2.5f * 3 * 1000);
    /**
     * Guarded by synchronizing on the list itself in sendToClients, registerClient and
     * unregisterClient; a client whose Messenger throws on send is dropped.
     */
    final List<Messenger> clients = new ArrayList<>();
    /**
     * Accessories with a permission request still outstanding, so a repeated SecurityException for
     * the same accessory does not start a second request; permissionReceiver removes entries.
     */
    final List<UsbAccessory> pendingAccessories = new ArrayList<>();
    /**
     * Null while no accessory is open; set in connectToAccessory and cleared by fullReset and
     * onDestroy.
     */
    UsbConnection2 stream;
    /**
     * Its binder is what onBind hands to binding clients.
     */
    Messenger serviceMessenger;
    private UsbManager usbManager;
    private UsbAccessory connectedAccessory;
    /**
     * Set by the inactivity timeout and cleared by the next received message, which re-announces
     * the connection.
     */
    private boolean suspended;
    /**
     * False until the first message arrives on a new stream; registerClient reports
     * MSG_ACCESSORY_CONNECTED only when this is true and suspended is false.
     */
    private boolean streaming;
    /**
     * Bound to the main looper in onCreate, so heartbeats, the inactivity timeout and connects
     * posted from the polling thread all run on the main thread.
     */
    private Handler handler;


    /**
     * Reached only from the inactivity timeout; it stops heartbeats and tells clients, but keeps
     * the stream open so a later message can resume.
     */
    private void suspend() {
        Timber.d("onInactivity");
        suspended = true;
        cancelHeartbeat();
        sendToClients(Message.obtain(null, MSG_SUSPENDED));
    }

    /**
     * Runs on each power connect or disconnect. When plugged into AC or USB it starts a fresh
     * accessory poll; when unplugged it tells clients and, if an accessory was connected, does a
     * full reset, which ends the process.
     */
    private final BroadcastReceiver pluggedStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Timber.d("pluggedStateReceiver, isPluggedIn(): " + isPluggedIn2());
            if (isPluggedIn2()) {
                waitForAccessory();
                sendToClients(Message.obtain(null, UsbStreamerService.MSG_USB_CONNECTED));
            } else {
                sendToClients(Message.obtain(null, UsbStreamerService.MSG_USB_DISCONNECTED));
                if (connectedAccessory != null) {
                    fullReset();
                }
            }
        }
    };


    private void registerReceivers() {
        // Each receiver registered here is unregistered in onDestroy, so the two lists must stay
        // in step.
        registerReceiver(accessoryAttachReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));

        IntentFilter chargeFilter = new IntentFilter();
        chargeFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        chargeFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(pluggedStateReceiver, chargeFilter);

        // Must match the action of the PendingIntent built in connectToAccessory and the check in
        // permissionReceiver.
        String ACTION_USB_PERMISSION = "eyahasdaskljdkljas";
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(permissionReceiver, filter);
    }

    private final BroadcastReceiver accessoryAttachReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean isAccessoryAttached = Objects.equals(action, UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            Timber.d(String.format("accessoryAttachReceiver, action: %s, isAccessoryAttached: %s", action, isAccessoryAttached));
            if (isAccessoryAttached) {
                Timber.i("accessory attached");
                UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                UsbStreamerService.this.connectToAccessory(usbAccessory);
            }
        }
    };

    /**
     * Answers the permission request started in connectToAccessory. The accessory leaves the
     * pending set whatever the answer, so a denial lets a later attempt ask again, and a grant
     * retries the connection.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "eyahasdaskljdkljas")) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                pendingAccessories.remove(accessory);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Timber.i(String.format("accessory permission granted accessory: %s, granted: %b", accessory, granted));
                if (granted) {
                    connectToAccessory(accessory);
                }
            }

        }
    };

    private void restartProcess() {
        Timber.w("resolveCorruptConnection");
        // Kills this app's own process, so code placed after a call to restartProcess cannot be
        // relied on to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Posted with a 7500 ms delay after each received message and removed before reposting, so it
     * fires only after a silent gap.
     */
    private Runnable inactivityRunnable = this::onMessageTimeout;

    private void waitForAccessory() {
        // Polling sleeps, so it runs on its own thread and hands its result back through the
        // handler.
        new Thread(this::awaitAccessory).start();
    }

    private void sendToClients(Message message) {
        synchronized (clients) {
            final String name = messageName(message.what);
            Timber.e(String.format("sending %s to mClients.size: %d", name, clients.size()));
            for (Iterator<Messenger> iterator = clients.iterator(); iterator.hasNext(); ) {
                Messenger messenger = iterator.next();
                try {
                    // A Message can be sent only once, so each client gets its own copy, and the
                    // original is recycled after the loop; callers must not touch the message
                    // afterwards.
                    messenger.send(Message.obtain(message));
                } catch (RemoteException e) {
                    Timber.e(e, "could not reach client");
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping.
                    iterator.remove();
                }
            }
            message.recycle();
        }
    }

    /**
     * Sends a JSON heartbeat and re-posts itself 5000 ms later; the chain stops when stream is
     * null or when cancelHeartbeat removes the pending post.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.d("sending \uD83D\uDC93");
            Gson gson = new Gson();
            if (stream != null) {
                stream.send(gson.toJson(new Heartbeat()));
                handler.postDelayed(heartbeatRunnable, 5000);
            }
        }
    };

    private void scheduleHeartbeat() {
        // Removing first leaves at most one pending heartbeat, so repeated calls do not multiply
        // the rate.
        handler.removeCallbacks(heartbeatRunnable);
        handler.post(heartbeatRunnable);
    }

    private void cancelHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable);
    }

    private void unregisterReceivers() {
        unregisterReceiver(accessoryAttachReceiver);
        unregisterReceiver(pluggedStateReceiver);
        unregisterReceiver(permissionReceiver);
    }

    /**
     * Does nothing when the same accessory is already connected or the device is not plugged in. A
     * manufacturer mismatch is ignored silently, while a version mismatch is reported to clients.
     */
    private void connectToAccessory(UsbAccessory usbAccessory) {
        Timber.d(String.format("connectToAccessory mConnectedAccessory: %s, usbAccessory: %s, isPluggedIn: %s", connectedAccessory, usbAccessory, isPluggedIn2()));
        if (connectedAccessory == null || !connectedAccessory.equals(usbAccessory)) {
            if (isPluggedIn2() && Objects.equals(usbAccessory.getManufacturer(), getString(R.string.accessory_manufacturer))) {
                final String version = usbAccessory.getVersion();
                final boolean correctVersion = Objects.equals(version, getString(R.string.accessory_api_version));
                if (correctVersion) {
                    try {
                        // openAccessory throws SecurityException while the app lacks permission;
                        // the connection object is created only after the open succeeds.
                        ParcelFileDescriptor pfd = usbManager.openAccessory(usbAccessory);
                        connectedAccessory = usbAccessory;
                        stream = new UsbConnection2(pfd, this, this);
                        Timber.d("usb stream starting");
                    } catch (SecurityException e) {
                        if (pendingAccessories.contains(usbAccessory)) {
                            Timber.d("permission for this accessory has been requested and is still pending");
                        } else {
                            Timber.d("requesting permission for this accessory");
                            pendingAccessories.add(usbAccessory);
                            String ACTION_USB_PERMISSION = "eyahasdaskljdkljas";
                            // The permission result comes back as a broadcast with this action,
                            // handled by permissionReceiver.
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                            usbManager.requestPermission(usbAccessory, permissionIntent);
                        }
                    } catch (IllegalArgumentException e) {
                        // Only the "no accessory attached" case is swallowed; any other
                        // IllegalArgumentException is rethrown to the caller.
                        if (e.getMessage() != null && e.getMessage().equals("no accessory attached")) {
                            Timber.d(e, "Could not connect to accessory because it's not attached");
                        } else {
                            throw e;
                        }
                    }

                } else {
                    Timber.d(usbAccessory.getDescription());
                    Timber.d(usbAccessory.getManufacturer());
                    Timber.d(usbAccessory.getModel());
                    Timber.d(usbAccessory.getSerial());
                    Timber.d(usbAccessory.getVersion());
                    Timber.d(usbAccessory.getUri());
                    // Clients receive the accessory's reported version under BUNDLE_KEY_VERSION.
                    Message message = Message.obtain(null, MSG_INCORRECT_VERSION);
                    Bundle bundle = new Bundle();
                    bundle.putString(BUNDLE_KEY_VERSION, version);
                    message.setData(bundle);
                    sendToClients(message);
                }
            }
        }
    }

    /**
     * Stops both timers, closes and forgets the stream, clears every connection flag, tells
     * clients the accessory is gone, then kills the process. The notification must come before
     * restartProcess, since the process ends there.
     */
    private void fullReset() {
        Timber.e("fullReset");
        cancelHeartbeat();
        handler.removeCallbacks(inactivityRunnable);

        if (stream != null) {
            stream.close();
        }
        stream = null;
        connectedAccessory = null;
        suspended = false;
        streaming = false;

        sendToClients(Message.obtain(null, MSG_ACCESSORY_DISCONNECTED));
        restartProcess();
    }

    /**
     * A NullPointerException from UsbManager is turned into null, which awaitAccessory treats like
     * no list yet and keeps polling.
     */
    private UsbAccessory[] getAccessoryList() {
        try {
            return usbManager.getAccessoryList();
        } catch (NullPointerException e) {
            Timber.w("UsbManager threw an NPE. We ignore this");
            return null;
        }
    }

    /**
     * The id comes from a labeled message, and the file is expected to exist already; a missing
     * file is only logged, so clients get nothing for that id.
     */
    private void sendImage(String id) {
        File file = com.zalbemex.crystal.ImageFiles.getImageFile(this, id);
        if (file != null && file.exists()) {
            Message message = Message.obtain(null, UsbStreamerService.MSG_IMAGE);
            Bundle bundle = new Bundle();
            bundle.putString(UsbStreamerService.BUNDLE_KEY_IMAGE_LOCAL_PATH, file.getAbsolutePath());
            bundle.putString(UsbStreamerService.BUNDLE_KEY_IMAGE_ID, id);
            message.setData(bundle);
            sendToClients(message);
        } else {
            Timber.w("file is missing. we expect it to be written to");
        }
    }

    /**
     * Heartbeats are consumed here, a sys_message whose message is NO_SKETCH_SERVER becomes
     * MSG_NO_SKETCH_SERVER, and any other JSON goes to clients unchanged as MSG_MESSAGE. Malformed
     * JSON is logged and recorded instead of reaching clients.
     */
    private void handleJson(String jsonString) {
        try {
            JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            if (Objects.equals(jsonObject.get("type").getAsString(), "heartbeat")) {
                Timber.d("\uD83D\uDC93");
            } else if (Objects.equals(jsonObject.get("type").getAsString(), "sys_message") && "NO_SKETCH_SERVER".equals(jsonObject.get("message").getAsString())) {
                sendNoSketchServer();
            } else {
                sendMessage(jsonString);
            }
        } catch (JsonSyntaxException e) {
            Timber.d("jsonString: " + jsonString);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private void sendNoSketchServer() {
        Message message = Message.obtain(null, UsbStreamerService.MSG_NO_SKETCH_SERVER);
        sendToClients(message);
    }

    private void sendMessage(String jsonString) {
        Message message = Message.obtain(null, UsbStreamerService.MSG_MESSAGE);
        Bundle bundle = new Bundle();
        bundle.putString(UsbStreamerService.BUNDLE_KEY_MESSAGE, jsonString);
        message.setData(bundle);
        sendToClients(message);
    }

    /**
     * Used only for log output; codes without a case give "<UNKNOWN>".
     */
    private String messageName(int what) {
        switch (what) {
            case MSG_MESSAGE:
                return "MSG_MESSAGE";
            case MSG_STREAM_CORRUPT:
                return "MSG_STREAM_CORRUPT";
            case MSG_ACCESSORY_CONNECTED:
                return "MSG_ACCESSORY_CONNECTED";
            case MSG_ACCESSORY_DISCONNECTED:
                return "MSG_ACCESSORY_DISCONNECTED";
            case MSG_SEND_MSG:
                return "MSG_SEND_MSG";
            case MSG_REGISTER_CLIENT:
                return "MSG_REGISTER_CLIENT";
            case MSG_UNREGISTER_CLIENT:
                return "MSG_UNREGISTER_CLIENT";
            case MSG_USB_CONNECTED:
                return "MSG_USB_CONNECTED";
            case MSG_USB_DISCONNECTED:
                return "MSG_USB_DISCONNECTED";
            case MSG_INCORRECT_VERSION:
                return "MSG_INCORRECT_VERSION";
            case MSG_SUSPENDED:
                return "MSG_SUSPENDED";
            case MSG_IMAGE:
                return "MSG_IMAGE";
            case MSG_NO_SKETCH_SERVER:
                return "MSG_NO_SKETCH_SERVER";
        }
        return "<UNKNOWN>";
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent without registering a real receiver.
     * EXTRA_PLUGGED defaults to -1, so a missing extra, or any power source other than AC or USB,
     * counts as unplugged.
     */
    private boolean isPluggedIn2() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return false;
        }
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    private void onMessageTimeout() {
        Timber.w("we haven't received any messages from the usb server in a while");
        suspend();
    }

    /**
     * Posted from the polling thread, so connectToAccessory runs on the main looper.
     */
    private void connectOnMainThread(final UsbAccessory usbAccessory) {
        connectToAccessory(usbAccessory);
    }

    /**
     * Polls every 100 ms until the list is non-null or 1000 ms have passed, so at most 10 polls.
     * Only the first accessory in the list is tried, and an empty list ends the loop without
     * connecting.
     */
    private void awaitAccessory() {
        final long increments = 100;
        UsbAccessory[] accessoryList = null;
        long waitingTime = 0;
        while (accessoryList == null && waitingTime < 1000) {
            accessoryList = getAccessoryList();
            try {
                Thread.sleep(increments);
                waitingTime += increments;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (accessoryList != null && accessoryList.length > 0) {
            final UsbAccessory usbAccessory = accessoryList[0];
            Timber.d(String.format("accessory appeared after %dms", waitingTime));
            handler.post(() -> connectOnMainThread(usbAccessory));

        } else {
            Timber.d(String.format("could not find accessory after %dms", waitingTime));
        }
    }

    /**
     * Sends the new client the current state at once: MSG_ACCESSORY_CONNECTED if an accessory is
     * streaming and not suspended, else MSG_USB_CONNECTED if plugged in, else nothing. A client
     * that cannot be reached is removed again.
     */
    protected void registerClient(Messenger message) {
        synchronized (clients) {
            clients.add(message);
            try {
                if (connectedAccessory != null && streaming && !suspended) {
                    message.send(Message.obtain(null, MSG_ACCESSORY_CONNECTED));
                } else if (isPluggedIn2()) {
                    message.send(Message.obtain(null, MSG_USB_CONNECTED));
                }
            } catch (RemoteException e) {
                Timber.e(e, "could not register client");
                clients.remove(message);
            }
        }
    }

    /**
     * Expects the JSON under BUNDLE_KEY_MESSAGE; it is dropped when data is null or no stream is
     * open.
     */
    protected void forwardToStream(Bundle data) {
        if (data != null) {
            String jsonString = data.getString(BUNDLE_KEY_MESSAGE);
            Timber.i(jsonString);
            if (stream != null) {
                stream.send(jsonString);
            }
        }
    }

    protected void unregisterClient(Messenger msg) {
        synchronized (clients) {
            clients.remove(msg);
        }
    }

    @Override
    public void onStreamClosed() {
        Timber.d("stream close");
        fullReset();
    }

    @Override
    public void onStreamConnected() {
        Timber.d("stream connected");
        scheduleHeartbeat();
    }

    @Override
    public void onMessageReceived(TextBase message) {
        // Every message restarts the 7500 ms inactivity countdown; removing first keeps only one
        // timeout pending.
        handler.removeCallbacks(inactivityRunnable);
        handler.postDelayed(inactivityRunnable, INACTIVITY_TIMEOUT_MS);
        // A message after suspension, or the first one on a new stream, re-announces
        // MSG_ACCESSORY_CONNECTED and restarts heartbeats.
        if (suspended) {
            suspended = false;
            sendToClients(Message.obtain(null, UsbStreamerService.MSG_ACCESSORY_CONNECTED));
            scheduleHeartbeat();
        }
        if (!streaming) {
            streaming = true;
            sendToClients(Message.obtain(null, UsbStreamerService.MSG_ACCESSORY_CONNECTED));
            scheduleHeartbeat();
        }

        // Plain text carries JSON; labeled text carries an image id, whose file is sent to clients
        // as a local path.
        if (message instanceof PlainText) {
            handleJson(((PlainText) message).text);
        } else if (message instanceof LabeledText) {
            sendImage(((LabeledText) message).text);
        }
    }

    @Override
    public void onStreamError(Exception ex) {
        Timber.e(ex.getCause(), "Stream error");
        // Errors other than this errno case are only logged and leave the stream in place.
        boolean streamCorrupt = false;
        if (ex.getCause() instanceof ErrnoException) {
            ErrnoException errnoException = (ErrnoException) ex.getCause();
            // errno 19 (ENODEV): the device behind the stream is gone
            streamCorrupt = errnoException.errno != 5 && errnoException.errno == 19;
        }
        // Clients are told before restartProcess, since the process ends there.
        if (streamCorrupt) {
            sendToClients(Message.obtain(null, UsbStreamerService.MSG_STREAM_CORRUPT));
            restartProcess();
        }
    }

    /**
     * These four UsbConnection2.ConnectionListener callbacks only delegate to the onStream methods
     * above.
     */
    @Override
    public void onOpen() {
        onStreamConnected();
    }

    @Override
    public void onMessage(TextBase message) {
        onMessageReceived(message);
    }

    @Override
    public void onError(Exception e) {
        onStreamError(e);
    }

    @Override
    public void onClosed() {
        onStreamClosed();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // usbManager and handler must exist before the receivers can fire and before
        // waitForAccessory, whose thread calls getAccessoryList and posts to handler.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        serviceMessenger = new Messenger(new ServiceHandler(this));
        registerReceivers();
        waitForAccessory();
    }

    @Override
    public void onDestroy() {
        // Unlike fullReset, this neither notifies clients nor kills the process; it only releases
        // the receivers, the timers and the stream.
        unregisterReceivers();
        cancelHeartbeat();
        handler.removeCallbacks(inactivityRunnable);
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Lets a starter pass an accessory directly with this action and EXTRA_ACCESSORY; that
        // start returns START_NOT_STICKY, so the system does not recreate the service for it.
        if (intent != null && intent.getAction() != null && "ACTION_ACCESSORY_ATTACHED".equals(intent.getAction())) {
            Timber.d("Accessory attached intent received");
            UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            connectToAccessory(usbAccessory);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keys for the Bundle data and values for Message.what exchanged with clients; messageName has
     * a case for each MSG code here, so the codes must stay distinct.
     */
    public static final String BUNDLE_KEY_IMAGE_ID = "BUNDLE_KEY_IMAGE_ID";
    public static final String BUNDLE_KEY_IMAGE_LOCAL_PATH = "BUNDLE_KEY_IMAGE_LOCAL_PATH";
    public static final String BUNDLE_KEY_MESSAGE = "BUNDLE_KEY_MESSAGE";
    public static final String BUNDLE_KEY_VERSION = "BUNDLE_KEY_VERSION";
    public static final int MSG_ACCESSORY_CONNECTED = 6;
    public static final int MSG_ACCESSORY_DISCONNECTED = 7;
    public static final int MSG_MESSAGE = 0;
    public static final int MSG_REGISTER_CLIENT = 8;
    public static final int MSG_SEND_MSG = 4;
    public static final int MSG_STREAM_CORRUPT = 5;
    public static final int MSG_UNREGISTER_CLIENT = 9;
    public static final int MSG_USB_CONNECTED = 10;
    public static final int MSG_USB_DISCONNECTED = 11;
    public static final int MSG_SUSPENDED = 16;
    public static final int MSG_INCORRECT_VERSION = 15;
    public static final int MSG_IMAGE = 14;
    public static final int MSG_NO_SKETCH_SERVER = 17;
}
