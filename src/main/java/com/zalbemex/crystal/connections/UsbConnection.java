/*
 * Talks to a locally bound USB streaming service through Android Messengers: it relays JSON text
 * and image requests to the service and passes the service's replies to the listener. Messages
 * sent before the service attaches are queued and flushed in order when it connects. Image
 * requests wait until a "connected" message supplies the document id. Replies arrive through
 * UsbMessageHandler, which calls back into this class; text replies are parsed on a pool thread
 * and handled back on the receiving thread.
 */
package com.zalbemex.crystal.connections;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.crystal.App;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.connections.ConnectionMessages.WidthKeyProvider;
import com.zalbemex.crystal.models.ConnectionContent;
import com.zalbemex.crystal.models.DisconnectRequest;
import com.zalbemex.crystal.models.USBImageRequest;
import com.zalbemex.crystal.models.servers.UsbServer;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class UsbConnection extends ConnectionBase {
    private String documentId;

    /**
     * A request stays here until a matching image-downloaded reply removes it, so a new document
     * id causes all pending requests to be sent again.
     */
    private final List<ImageRequest> pendingImageRequests = new ArrayList<>();
    private boolean accessoryConnected, serviceBound, disconnectRequested;
    /**
     * Fully built messages waiting for a service messenger, flushed front to back by
     * onServiceConnected.
     */
    private Deque<Message> pendingMessages = new ArrayDeque<>();
    private Messenger serviceMessenger = null;
    /**
     * Replies are handled by UsbMessageHandler on the looper of the thread that constructs this
     * object.
     */
    private final Messenger replyMessenger = new Messenger(new UsbMessageHandler(this));
    private final ExportOptions keyProvider;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            Timber.d("Attached.");

            try {
                // The first message after attaching carries replyMessenger as replyTo and goes out
                // before any queued message is flushed.
                Message msg = Message.obtain(null, 8);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // Service crashed.
            }

            Timber.d("remote_service_connected");
            Iterator<Message> messages = pendingMessages.iterator();
            try {
                // Each message is removed only after a successful send, so after a RemoteException
                // the failed message and the ones after it stay queued.
                while (serviceMessenger != null && messages.hasNext()) {
                    Message message = messages.next();
                    serviceMessenger.send(message);
                    messages.remove();
                }
            } catch (RemoteException e) {
                // Service crashed.
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            Timber.d("Disconnected.");

            // Only a service loss that did not come through unbind is reported to the listener.
            if (!disconnectRequested) {
                listener.onDisconnected();
                bind();
            }
        }
    };

    public UsbConnection(UsbServer server) {
        this.keyProvider = new WidthKeyProvider();
        // Binding starts at construction, so text sent before the service attaches is queued.
        this.bind();
    }

    @Override
    public void disconnect() {
        // With the accessory connected, only a DisconnectRequest is sent, and the unbind happens
        // only if a "close" message arrives later. Otherwise the listener hears onError(null) at
        // once and the service is unbound.
        if (accessoryConnected) {
            String request = (new Gson()).toJson(new DisconnectRequest());
            Timber.d(request);

            sendText(request);
        } else {
            listener.onError(null);
            unbind();
        }
    }

    @Override
    public void connect() {
        attachListener(listener);
    }

    private void unbind() {
        // Set before unbinding so that a later onServiceDisconnected stays silent; nothing in this
        // class clears it.
        disconnectRequested = true;
        if (serviceBound) {
            if (serviceMessenger != null) {
                try {
                    // While still attached, the service gets one more message carrying
                    // replyMessenger before it is unbound.
                    Message msg = Message.obtain(null, 9);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // Service crashed.
                }
            }

            App.getInstance().unbindService(serviceConnection);
            serviceBound = false;
            Timber.d("Unbinding.");
        }
    }

    @Override
    public ExportOptions getState() {
        return keyProvider;
    }

    @Override
    public void cancelImage(ImageRequest request) {

    }

    private void bind() {
        if (!serviceBound) {
            Intent serviceIntent = new Intent(App.getInstance(), UsbStreamerService.class);
            App.getInstance().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // serviceBound prevents a second bind and is set whatever bindService returns.
            serviceBound = true;
        }
    }

    @Override
    public void send(final ImageRequest imageRequest) {
        pendingImageRequests.add(imageRequest);
        // before the connected message there is no document id: the request is sent once it arrives
        if (documentId != null) sendImageRequest(imageRequest);
    }

    private void setDocumentIdAndRequestImages(String documentId) {
        // Every pending request is sent for the new id, including requests already sent under an
        // earlier id.
        this.documentId = documentId;
        for (ImageRequest imageRequest : pendingImageRequests) {
            sendImageRequest(imageRequest);
        }
    }

    private void sendImageRequest(ImageRequest imageRequest) {
        USBImageRequest usbImageRequest = new USBImageRequest(imageRequest.buildUrl(documentId), imageRequest.getImageId());
        String data = (new Gson()).toJson(usbImageRequest);
        Timber.d(data);
        sendText(data);
    }


    @Override
    public void sendText(String message) {
        try {
            // The text travels in the bundle under BUNDLE_KEY_MESSAGE; without a messenger it is
            // queued and sent later in order.
            Message msg = Message.obtain(null, 4, 0, 0);

            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_KEY_MESSAGE", message);
            msg.setData(bundle);

            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            } else {
                Timber.d("Adding message to queue");
                pendingMessages.add(msg);
            }
        } catch (RemoteException e) {
            // Service has crashed.
        }
    }

    void onAccessoryConnected() {
        Timber.d("MSG_ACCESSORY_CONNECTED");
        accessoryConnected = true;
        listener.onOpen();
    }

    void onAccessoryFailed() {
        // An accessory failure ends the connection with an IOException and unbinds.
        listener.onError(new IOException());
        unbind();
    }

    void handleImageDownloaded(Message msg) {
        if (msg.getData() != null) {
            String localImagePath = msg.getData().getString("BUNDLE_KEY_IMAGE_LOCAL_PATH");
            String imageId = msg.getData().getString("BUNDLE_KEY_IMAGE_ID");

            // Only the first request with a matching id is removed, and the listener is told of
            // the download even if no request matched.
            for (Iterator<ImageRequest> iterator = pendingImageRequests.iterator(); iterator.hasNext(); ) {
                ImageRequest imageRequest = iterator.next();
                if (imageRequest.getImageId().equals(imageId)) {
                    iterator.remove();
                    break;
                }
            }

            listener.onImageDownloaded(imageId, localImagePath);
        }
    }

    void handleServiceMessage(Message msg) {
        if (msg.getData() != null) {
            Timber.d("MSG_MESSAGE: " + msg.getData());
            String message = msg.getData().getString("BUNDLE_KEY_MESSAGE");
            if (message != null) {
                // The Handler binds to the current thread's looper, so parsing runs on the pool
                // and the result is posted back to this thread.
                final Handler handler = new Handler();
                ThreadPools.getCachedPool().execute(() -> dispatchMessage(message, handler));
            }
        }
    }

    private void dispatchMessage(String message, final Handler handler) {
        JsonObject jsonObject = new JsonParser().parse(message).getAsJsonObject();
        handler.post(() -> handleParsedMessage(jsonObject, message));
    }

    private void handleParsedMessage(JsonObject jsonObject, String message) {
        // "connected" sets the document id from content.token and sends the pending image
        // requests, and "close" ends the connection. Every message, handled or not, is then
        // forwarded to listener.onMessage.
        String type = jsonObject.get("type").getAsString();

        switch (type) {
            case "connected":
                ConnectionContent content = new Gson().fromJson(jsonObject.getAsJsonObject("content"), ConnectionContent.class);
                setDocumentIdAndRequestImages(content.token);
                break;
            case "close":
                listener.onError(null);
                unbind();
        }

        listener.onMessage(message);
    }

    void onAccessoryDetached() {
        listener.onDisconnected();
    }
}
