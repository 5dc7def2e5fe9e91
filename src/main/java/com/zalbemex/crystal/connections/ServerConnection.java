/*
 * Wraps a lower-level ConnectionBase ("comslink") and drives it with a connection state machine.
 * Its raw callbacks and JSON messages become events for the registered ArtboardListener3
 * listeners. The private serverListener is installed on the comslink in the constructor. Its
 * callbacks either call transition(), which moves the state and posts onStateChanged, or parse
 * typed messages on a cached pool and update the stored manifest and current artboard. Image
 * requests share one queue guarded by its own monitor: requestImage adds or merges entries,
 * results go to each callback of the matching entry before it is removed, and sendNextRequest then
 * sends the next waiting entry. Listener callbacks go through a Handler, so they run on the looper
 * of the thread that built this object.
 */
package com.zalbemex.crystal.connections;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.crystal.App;
import com.zalbemex.crystal.ModelInterfaces.ArtboardListener3;
import com.zalbemex.crystal.ModelInterfaces.ConnectionListener;
import com.zalbemex.crystal.ModelInterfaces.ImageCallback;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.ArtboardContent;
import com.zalbemex.crystal.models.ConnectionContent;
import com.zalbemex.crystal.models.Handshake;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

public class ServerConnection extends ListenerConnection {
    /**
     * new Handler() binds to the constructing thread's looper, so this constructor must run on a
     * thread that has one.
     */
    public ServerConnection(Context context, ConnectionBase comslink, String clientId) {
        this.comslink = comslink;
        this.clientId = clientId;
        this.handler = new Handler();
        // Routes every comslink callback to serverListener, replacing whatever listener the
        // comslink had before.
        this.comslink.setListener(serverListener);
    }

    /**
     * One entry per image id, kept under synchronized(queue). The head is the first candidate
     * sendNextRequest and requestImage consider.
     */
    final LinkedList<PendingRequest> queue = new LinkedList<>();
    private final ConnectionBase comslink;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private final Handler handler;
    private final String clientId;
    /**
     * Latest accepted manifest, or null before the first one and after resetState. findArtboard
     * resolves artboard ids against it.
     */
    private ManifestContent manifest;
    private ArtboardContent currentArtboard;


    /**
     * Receives everything the comslink reports. State events go through transition(), and results
     * for listeners are posted on the handler.
     */
    private final ConnectionListener serverListener = new ConnectionListener() {

        @Override
        public void onUnauthorized() {
            // Authentication callbacks are forwarded to each listener as they are and do not
            // change the connection state.
            for (ArtboardListener3 listener: listeners) {
                handler.post(listener::onUnauthorized);
            }
        }

        @Override
        public void onAuthFailed() {
            for (ArtboardListener3 listener: listeners) {
                handler.post(listener::onAuthFailed);
            }
        }

        @Override
        public void onCannotReachServer() {
            // Takes effect only while CONNECTING, which becomes NO_CONNECTION.
            transition(ConnectionEvent.ERROR_CANNOT_REACH_SERVER);
        }

        @Override
        public void onConnectionEstablished() {
            Timber.i("Connection established with server ");
            // The first call from CONNECTING or SUSPENDED moves to SHAKING_HANDS and sends the
            // handshake. A further call while SHAKING_HANDS moves to STABLE.
            transition(ConnectionEvent.CONNECTION_ESTABLISHED);
        }

        @Override
        public void onAuthenticated() {
            for (ArtboardListener3 listener: listeners) {
                handler.post(listener::onAuthenticated);
            }
        }

        @Override
        public void onTokenRevoked() {
            for (ArtboardListener3 listener: listeners) {
                handler.post(listener::onTokenRevoked);
            }
        }

        @Override
        public void onMessage(final String inputMessage) {
            final String message = inputMessage;
            // Parsing runs on a cached-pool thread, so the handle* methods below change manifest
            // and currentArtboard off the handler thread and post only the listener calls.
            ThreadPools.getCachedPool().execute(() -> {
                Timber.d("message: " + message);
                if (message != null) {
                    try {
                        // For example, {"type": "manifest", "content": {...}} is read into a
                        // ManifestContent and passed to handleManifest. A missing "type" throws
                        // and lands in the catch below.
                        JsonObject messageTree = new JsonParser().parse(message).getAsJsonObject();
                        String messageType = messageTree.get("type").getAsString();
                        switch (messageType) {
                            case "connected":
                                ConnectionContent content = new Gson().fromJson(messageTree.getAsJsonObject("content"), ConnectionContent.class);
                                handleConnectionMessage(content);
                                break;
                            case "manifest":
                                ManifestContent manifestContent = new Gson().fromJson(messageTree.getAsJsonObject("content"), ManifestContent.class);
                                handleManifest(manifestContent);
                                break;
                            case "artboard":
                                ArtboardContent artboardContent = new Gson().fromJson(messageTree.getAsJsonObject("content"), ArtboardContent.class);
                                handleArtboardMessage(artboardContent);
                                break;
                            case "current-artboard":
                                ArtboardContent currentArtboard = new Gson().fromJson(messageTree.getAsJsonObject("content"), ArtboardContent.class);
                                handleCurrentArtboard(currentArtboard);
                                break;
                            default:
                                Timber.e("unexpected message");
                                break;
                        }
                    } catch (Exception exception) {
                        Timber.e(exception, "message parsing error");
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }
                }
            });
        }

        @Override
        public void onImageFailed(String id) {
            // The loop does not stop at the first match: every entry with this id gets each of its
            // callbacks posted and is then removed.
            synchronized (queue) {
                for (Iterator<PendingRequest> iter = queue.iterator(); iter.hasNext(); ) {
                    PendingRequest pending = iter.next();
                    if (pending.request.getId().equals(id)) {
                        for (ImageCallback callback : pending.callbacks) {
                            handler.post(() -> {
                                callback.onImageFailed(id);
                            });
                        }
                        iter.remove();
                    }
                }
            }
            // Called after the lock is released, so a waiting request can go out now that this one
            // is finished.
            sendNextRequest();
        }

        @Override
        public void onDisconnected(Exception e) {
            // A null exception is a clean close, which only has an effect while DISCONNECTING. A
            // non-null exception is ERROR, which resets from any state.
            if (e != null) {
                Timber.w("there was an unexpected problem communicating");
                transition(ConnectionEvent.ERROR);
            } else {
                transition(ConnectionEvent.DISCONNECT_COMPLETE);
            }
        }

        @Override
        public void onServerClosed() {
            transition(ConnectionEvent.SERVER_CLOSED);
        }

        @Override
        public void onConnectionLost() {
            // Dropping a STABLE link only suspends it, so a later CONNECTION_ESTABLISHED resumes
            // through a new handshake. Losing it in any earlier state ends at DISCONNECTED.
            transition(ConnectionEvent.CONNECTION_LOST);
        }

        @Override
        public void onImageLoaded(String id, String fileName) {
            synchronized (queue) {
                for (Iterator<PendingRequest> iter = queue.iterator(); iter.hasNext(); ) {
                    PendingRequest pending = iter.next();
                    if (pending.request.getId().equals(id)) {
                        for (ImageCallback callback : pending.callbacks) {
                            handler.post(() -> {
                                callback.onImageLoaded(id, fileName);
                            });
                        }
                        iter.remove();
                    }
                }
            }
            sendNextRequest();
        }
    };

    /**
     * Serializes a Handshake made from the client id and the app UUID and sends it as text. The
     * server's "connected" reply later reaches handleSessionId.
     */
    private void performHandshake() {
        Timber.i("Performing handshake");
        Handshake handshake = Handshake.create(clientId, App.getAppUuid());
        String message = new Gson().toJson(handshake);
        comslink.sendText(message);
    }

    /**
     * Sends at most one request per call: the first entry not yet in progress, which is marked so
     * it is not sent twice. Example: with [A in progress, B, C], B is marked and sent, and C
     * waits.
     */
    private void sendNextRequest() {
        synchronized (queue) {
            List<PendingRequest> pending = new ArrayList<>();
            for (PendingRequest request : queue) {
                if (request.inProgress) {
                    continue;
                }
                pending.add(request);
            }
            if (!pending.isEmpty()) {
                PendingRequest first = pending.get(0);
                first.inProgress = true;
                comslink.send(first.request);
            }
        }
    }

    /**
     * Posts onStateChanged and then clears the listener list, so listeners must register again
     * after a reset. The posted runnables already hold their listener, so they still run.
     */
    private void resetState() {
        manifest = null;
        currentArtboard = null;
        for (ArtboardListener3 listener : listeners) {
            handler.post(listener::onStateChanged);
        }
        listeners.clear();
    }

    /**
     * An event that does not fit the current state leaves it unchanged and is logged as
     * unrecognised. Listeners hear onStateChanged only when the state actually changes.
     */
    private void transition(ConnectionEvent event) {
        ConnectionState oldState = state;

        switch (event) {
            case CONNECT:
                if (state == ConnectionState.DISCONNECTED) {
                    state = ConnectionState.CONNECTING;
                    Timber.i("attempting to connect");
                    // connect() is called only from DISCONNECTED, so repeated start() calls while
                    // connecting do nothing.
                    comslink.connect();
                }
                break;
            case DISCONNECT_COMPLETE:
                if (state == ConnectionState.DISCONNECTING) {
                    state = ConnectionState.DISCONNECTED;
                    resetState();
                }
                break;
            case BEGIN_DISCONNECT:
                // Active states move to DISCONNECTING and ask the comslink to close. DISCONNECTED
                // and the reset come later with DISCONNECT_COMPLETE. From NO_CONNECTION there is
                // no link to close, so the state drops straight to DISCONNECTED without a reset.
                if (state == ConnectionState.CONNECTING || state == ConnectionState.SHAKING_HANDS || state == ConnectionState.STABLE || state == ConnectionState.SUSPENDED) {
                    state = ConnectionState.DISCONNECTING;
                    comslink.disconnect();
                }
                if (state == ConnectionState.NO_CONNECTION) {
                    state = ConnectionState.DISCONNECTED;
                }
                break;
            case CONNECTION_LOST:
                if (state == ConnectionState.CONNECTING || state == ConnectionState.DISCONNECTING || state == ConnectionState.SHAKING_HANDS) {
                    state = ConnectionState.DISCONNECTED;
                } else if (state == ConnectionState.STABLE) {
                    state = ConnectionState.SUSPENDED;
                }
                break;
            case SERVER_CLOSED:
                // A server close ends the session from any state except DISCONNECTED and wipes the
                // manifest and listeners.
                if (state != ConnectionState.DISCONNECTED) {
                    state = ConnectionState.DISCONNECTED;
                    resetState();
                }
                break;
            case CONNECTION_ESTABLISHED:
                if (state == ConnectionState.CONNECTING || state == ConnectionState.SUSPENDED) {
                    state = ConnectionState.SHAKING_HANDS;
                } else if (state == ConnectionState.SHAKING_HANDS) {
                    state = ConnectionState.STABLE;
                }
                // The handshake is sent only when this event has just entered SHAKING_HANDS, not
                // on the second call that reaches STABLE.
                if (state == ConnectionState.SHAKING_HANDS) {
                    performHandshake();
                }
                break;
            case RECEIVE_SESSION_ID:
                // The session id from the "connected" message completes the handshake.
                if (state == ConnectionState.SHAKING_HANDS) {
                    state = ConnectionState.STABLE;
                }
                break;
            case ERROR_CANNOT_REACH_SERVER:
                if (state == ConnectionState.CONNECTING) {
                    state = ConnectionState.NO_CONNECTION;
                }
                break;
            case ERROR:
                // The reset runs whatever the current state is, before the state is forced to
                // DISCONNECTED.
                resetState();
                state = ConnectionState.DISCONNECTED;
                break;
        }
        if (oldState != state) {
            Timber.i("Transition: " + oldState + " -> (" + event + ") -> " + state);
            for (ArtboardListener3 listener : listeners) {
                handler.post(listener::onStateChanged);
            }
        } else {
            Timber.e("Transition: " + oldState + " -> (" + event + ") is unrecognised");
        }
    }

    /**
     * Scans pages and artboards in manifest order and returns the first artboard whose id matches.
     * Returns null when there is no manifest or the id is absent.
     */
    private Artboard findArtboard(String artboardId) {
        if (manifest != null) {
            for (Page page : manifest.contents.pages) {
                for (Artboard artboard: page.artboards) {
                    if (artboard.id.equals(artboardId)) {
                        return artboard;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Artboard messages for ids not in the current manifest are dropped without notice.
     */
    private void handleArtboardMessage(ArtboardContent content) {
        Artboard artboard = findArtboard(content.identifier);
        for (ArtboardListener3 listener : listeners) {
            if (artboard != null) {
                handler.post(() -> listener.onArtboardUpdated(artboard));
            }
        }
    }

    /**
     * The "connected" content's token serves as the session id.
     */
    private void handleConnectionMessage(ConnectionContent content) {
        Timber.d("Server handshake complete");
        handleSessionId(content.token);
    }

    private void handleCurrentArtboard(ArtboardContent content) {
        // Stored even when null, but listeners hear only about artboards found in the current
        // manifest.
        currentArtboard = content;
        if (content != null) {
            Artboard artboard = findArtboard(content.identifier);
            if (artboard != null) {
                for (ArtboardListener3 listener : listeners) {
                    handler.post(() -> listener.onCurrentArtboardChanged(artboard));
                }
            }
        }
    }

    private void handleManifest(ManifestContent newManifest) {
        // Metadata is required, since it is read below to set the Crashlytics keys.
        if (newManifest.metadata == null) {
            Timber.w("empty manifest received");
            return;

        } else if (Objects.equals(this.manifest, newManifest)) {
            Timber.w("ignoring manifest because it's the same as the one we currently have");
            return;
        }

        // Each flag compares the old manifest with the new one, so they must be set before
        // manifest is replaced. All of them are true for the first manifest. Example: old name "A"
        // and new name "B" set nameChanged.
        boolean fileIDChanged = manifest == null || !Objects.equals(manifest.fileID, newManifest.fileID);
        boolean nameChanged = manifest == null || !Objects.equals(manifest.name, newManifest.name);
        boolean idChanged = manifest == null || !Objects.equals(manifest.id, newManifest.id);
        boolean flowColorChanged = manifest == null || !Objects.equals(manifest.flowColor, newManifest.flowColor);
        // A new manifest without contents never counts as a page-list change, even when the old
        // one had pages.
        boolean pageListChanged = newManifest.contents != null && (manifest == null || manifest.contents == null || !Objects.equals(manifest.contents.pages, newManifest.contents.pages));
        List<Artboard> updatedArtboards = new ArrayList<>();
        // Artboards of the same document that changed between the old and the new manifest
        if (manifest != null && manifest.contents != null && newManifest.contents != null && newManifest.contents.pages != null && Objects.equals(manifest.id, newManifest.id)) {
            // Maps id to new artboard, then walks the old artboards. Only ids present in both with
            // unequal values are reported. Added or removed artboards are left to onPagesChanged.
            Map<String, Artboard> newArtboardsById = new HashMap<>();
            for (Page page : newManifest.contents.pages) {
                for (Artboard updatedArtboard : page.artboards) {
                    newArtboardsById.put(updatedArtboard.id, updatedArtboard);
                }
            }
            for (Page page : manifest.contents.pages) {
                for (Artboard oldArtboard : page.artboards) {
                    if (newArtboardsById.containsKey(oldArtboard.id)) {
                        Artboard newArtboard = newArtboardsById.get(oldArtboard.id);
                        if (!Objects.equals(oldArtboard, newArtboard)) {
                            updatedArtboards.add(newArtboard);
                        }
                    }
                }
            }
        }

        // Replaced before the listeners are posted, so findArtboard already sees the new artboards
        // by the time they run.
        manifest = newManifest;

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Tags later crash reports with the metadata of the document that is currently loaded.
        crashlytics.setCustomKey("SKETCH_VERSION", newManifest.metadata.sketchVersion);
        crashlytics.setCustomKey("SKETCH_VARIANT", newManifest.metadata.sketchVariant);
        crashlytics.setCustomKey("SKETCH_BUILD", newManifest.metadata.sketchBuild);
        crashlytics.setCustomKey("SKETCH_COMPAT_VERSION", newManifest.metadata.compatibilityVersion);

        for (ArtboardListener3 listener: listeners) {
            // One runnable per listener keeps a fixed order: onManifestChanged first, then the
            // specific changes, then artboard updates.
            handler.post(() -> {
                listener.onManifestChanged(newManifest);
                if (pageListChanged) {
                    Timber.d("manifest update triggered pages update");
                    listener.onPagesChanged(newManifest.contents.pages);
                }
                if (fileIDChanged) {
                    Timber.d("manifest update triggered file id update");
                    listener.onFileIdChanged(newManifest.fileID);
                }
                if (nameChanged) {
                    Timber.d("manifest update triggered document name update");
                    listener.onDocumentNameChanged(newManifest.name);
                }
                if (idChanged) {
                    Timber.d("manifest update triggered document id update");
                    listener.onDocumentIdChanged(newManifest.id);
                }
                if (flowColorChanged) {
                    Timber.d("manifest update triggered flow color change");
                    listener.onFlowColorChanged(newManifest.flowColor);
                }
                for (Artboard artboard : updatedArtboards) {
                    Timber.d("manifest update triggered artboard update for " + artboard.id);
                    listener.onArtboardUpdated(artboard);
                }
            });
        }
    }

    private void handleSessionId(String sessionId) {
        // The address is set before the state moves to STABLE, so it is in place once listeners
        // see the connection as stable.
        comslink.setAddress(sessionId);
        transition(ConnectionEvent.RECEIVE_SESSION_ID);
    }

    @Override
    public void requestImage(ImageRequest request, ImageCallback callback) {
        // A request for an id already queued adds its callback and raises refCount. If that entry
        // is not in flight, it moves to the head. A new id is queued at the head if it is
        // priority, otherwise at the tail, and is sent at once even if other requests are in
        // flight. Example: with [A in progress, B waiting], a second request for B moves B to
        // index 0 with refCount 2, and B is sent when A finishes.
        synchronized(queue) {
            PendingRequest match = null;
            boolean moveToTop = false;
            for (Iterator<PendingRequest> iter = queue.iterator(); iter.hasNext(); ) {
                PendingRequest pending = iter.next();
                if (pending.request.getId().equals(request.getId())) {
                    pending.callbacks.add(callback);
                    pending.refCount++;
                    match = pending;
                    moveToTop = !pending.inProgress;
                }
            }
            if (match != null && moveToTop) {
                queue.remove(match);
                queue.add(0, match);
            } else if (match == null) {
                PendingRequest pending = new PendingRequest(request, callback);
                int index;
                if (request.isPriority()) {
                    index = 0;
                } else {
                    index = queue.size();
                }
                queue.add(index,pending);
                pending.inProgress = true;
                comslink.send(request);
            }
        }
    }

    @Override
    public String getImageKey(ImageRequest.ImageKind kind, String name, float scale) {
        // Keys come from the comslink's state object, such as the local AdaptiveKeyProvider.
        return comslink.getState().key(kind, name, scale);
    }

    /**
     * refCount counts the requesters still interested, and callbacks holds everyone who receives
     * the result. inProgress marks an entry already sent to the comslink.
     */
    class PendingRequest {
        public PendingRequest(ImageRequest request, ImageCallback callback) {
            // Double-brace initialisation: an anonymous ArrayList subclass holding the first
            // callback.
            this.callbacks = new ArrayList<ImageCallback>() {
                {
                    add(callback);
                }
            };
            this.request = request;
            this.inProgress = false;
            this.refCount = 1;
        }

        public List<ImageCallback> callbacks;
        public ImageRequest request;
        public boolean inProgress;
        public int refCount;
    }

    /**
     * Each cancel lowers refCount by one. Only when it reaches zero is the comslink told and the
     * entry removed.
     */
    @Override
    public void cancelRequest(ImageRequest request) {
        Timber.d("cancelling image request " + request.getId());
        synchronized (queue) {
            for (Iterator<PendingRequest> iter = queue.iterator(); iter.hasNext(); ) {
                PendingRequest pending = iter.next();
                if (pending.request.getId().equals(request.getId())) {
                    pending.refCount -= 1;
                    if (pending.refCount == 0) {
                        comslink.cancelImage(request);
                        iter.remove();
                    }
                }
            }
        }
    }

    @Override
    public float getArtboardScale(Artboard artboard) {
        // The scale comes from the comslink's state object, just as getImageKey does.
        return comslink.getState().scale(artboard);
    }

    @Override
    public void start() {
        // Has an effect only from DISCONNECTED.
        transition(ConnectionEvent.CONNECT);
    }

    @Override
    public void stop() {
        // Starts an orderly close. Listeners are reset only once the comslink confirms with a
        // null-exception onDisconnected.
        transition(ConnectionEvent.BEGIN_DISCONNECT);
    }

    @Override
    public ConnectionState getConnectionState() {
        return state;
    }

    @Override
    public void provideCredentials(String email, String password) {
        // Only a SketchCloudConnection comslink takes credentials. For any other, the call only
        // logs a warning.
        if (comslink instanceof SketchCloudConnection) {
            SketchCloudConnection cloudComslink = (SketchCloudConnection)comslink;
            cloudComslink.authenticate(email, password);
        } else {
            Timber.w("Tried to provide credentials to a comslink that doesn't require them");
        }
    }
}
