/*
 * Serves a connection from a locally stored document instead of a network. connect() waits half a
 * second on the fixed pool and then reports the connection as established. A "device-info" text
 * makes it replay a "connected" and a "manifest" message built from the stored server metadata.
 * Image requests are answered from files already on disk. Each callback reads the inherited
 * listener field once into a local and does nothing if it is null.
 */
package com.zalbemex.crystal.connections;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.crystal.DownloadStore;
import com.zalbemex.crystal.ModelInterfaces.ConnectionListener;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.connections.ConnectionMessages.AdaptiveKeyProvider;
import com.zalbemex.crystal.models.ConnectionContent;
import com.zalbemex.crystal.models.servers.LocalServer;

import java.io.File;

import timber.log.Timber;

public class LocalServerConnection extends ConnectionBase {

    private final Context context;
    private final LocalServer server;
    private final ExportOptions imageStore;

    public LocalServerConnection(Context context, LocalServer server) {
        this.context = context;
        this.server = server;
        imageStore = new AdaptiveKeyProvider(server.metadata);
    }
    /**
     * Sleeps 500 ms before reporting the connection. If the sleep is interrupted, it prints the
     * stack trace and still reports the connection.
     */
    private void notifyConnected() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ConnectionListener listener = this.listener;
        if (listener != null) {
            listener.onConnectionEstablished();
        }
    }

    /**
     * Looks up the file by the stored manifest id and the request id. The request counts as loaded
     * only if that file exists, and then its path is passed on. A null or missing file reports
     * failure under the same request id.
     */
    private void loadImage(ImageRequest request) {
        ConnectionListener listener = this.listener;
        if (listener != null) {
            File imageFile = DownloadStore.getImageFile(context, server.metadata.manifest.id, request.getId());
            if (imageFile != null && imageFile.exists()) {
                Timber.d("Successfully loaded image: " + request.toString());
                listener.onImageLoaded(request.getId(), imageFile.getPath());
            } else {
                listener.onImageFailed(request.getId());
                Timber.w("Could not load image: " + request.toString());
            }
        }
    }

    // Replays the server's handshake and manifest messages from the locally stored document
    private void sendOfflineState() {
        ConnectionListener listener = this.listener;
        if (listener != null) {
            ConnectionContent connectionContent = new ConnectionContent();
            // The fixed token travels in the "connected" message, and
            // ServerConnection.handleConnectionMessage hands it to setAddress as the session id.
            connectionContent.token = "offlinetoken";
            Gson gson = new Gson();
            String serializedConnection = gson.toJson(connectionContent);
            String serializedManifest = gson.toJson(server.metadata.manifest);
            // Each envelope is hand-built JSON with "type" and serialized "content", the shape
            // that ServerConnection's onMessage parses by type.
            listener.onMessage("{\"type\": \"connected\", \"content\": " + serializedConnection + "}");
            listener.onMessage("{\"type\": \"manifest\", \"content\": " + serializedManifest + "}");
        }
    }

    private void sendDeviceInfo() {
        ThreadPools.getCachedPool().execute(() -> {
            sendOfflineState();
        });
    }

    @Override
    void connect() {
        attachListener(this.listener);

        // notifyConnected runs on a pool thread, so its 500 ms sleep does not block the caller of
        // connect().
        ThreadPools.getFixedPool().execute(() -> {
            notifyConnected();
        });
    }

    @Override
    public void cancelImage(ImageRequest request) {
        // no-op
    }

    @Override
    public void disconnect() {
        ConnectionListener listener = this.listener;
        if (listener != null) {
            // A null exception marks a clean close, which ServerConnection turns into
            // DISCONNECT_COMPLETE rather than ERROR.
            listener.onDisconnected(null);
        }
    }

    @Override
    public ExportOptions getState() {
        // Returns the key provider built once in the constructor from the server metadata.
        // ServerConnection reads it for image keys and artboard scales.
        return imageStore;
    }

    @Override
    public void send(ImageRequest request) {
        ThreadPools.getDefaultPool().execute(() -> {
            loadImage(request);
        });
    }

    @Override
    public void sendText(String text) {
        // Malformed JSON or a missing "type" throws to the caller, and any type other than
        // "device-info" is ignored.
        JsonObject messageTree = new JsonParser().parse(text).getAsJsonObject();
        String messageType = messageTree.get("type").getAsString();

        switch (messageType) {
            case "device-info":
                sendDeviceInfo();
                break;
            default:
        }
    }
}
