package com.zalbemex.crystal;

import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.servers.BaseServer;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The listener and callback interfaces the app's parts talk through.
 */
public class ModelInterfaces {

    // connections, servers and pages

    /** Models shown in lists (pages, artboards, servers). */
    public interface Displayable {
    }

    /** A server chosen in a list (com.zalbemex.crystal.ServerSelectListener is this type). */
    public interface ServerSelectListener {
        void onServerSelected(BaseServer server);
    }

    /**
     * How a connection names and scales exported images (the key providers). The key/scale methods live in
     * com.zalbemex.crystal.ExportOptions, which this one extends: one type for both names.
     */
    public interface ExportOptions extends com.zalbemex.crystal.ExportOptions {
        /** The artboard screen's name for scale. */
        default float getScaleFactor(Artboard artboard) {
            // This delegates to scale(), so an implementer overrides only scale() and both names
            // give the same value.
            return scale(artboard);
        }
    }

    /** One image of an artboard: its kind, its key (file name) and where it is fetched from. */
    public static class ImageRequest {
        /**
         * The names, in lower case, become the image file name in buildUrl, so renaming a constant
         * changes the URL. Ordinals feed the fallback key hash, so reordering changes stored keys.
         */
        public enum ImageKind {
            Full,
            Fixed,
            Scrollable
        }

        protected String artboardId;
        /**
         * These defaults stand until fill runs. Requests from of() keep them, apart from the kind.
         */
        protected ImageKind kind = ImageKind.Full;
        protected float scale = 1f;
        protected String key;
        protected boolean scaled;

        /**
         * Requests come from create or of, or from a subclass's own factory.
         */
        protected ImageRequest() {
        }

        /** The kind an artboard's file name ("full", "fixed", "scrollable") stands for. */
        public static ImageKind parseKind(String file) {
            // A null name gives Full, the same as a name that matches nothing.
            if (file == null) {
                return ImageKind.Full;
            }
            // ROOT locale keeps case folding independent of the device language, as the Turkish
            // dotless i otherwise would not be.
            String name = file.toLowerCase(Locale.ROOT);
            // Matching is by substring and "fixed" is tested first, so a name holding both words,
            // such as "fixed_scroll.png", is Fixed.
            if (name.contains("fixed")) {
                return ImageKind.Fixed;
            }
            if (name.contains("scroll")) {
                return ImageKind.Scrollable;
            }
            return ImageKind.Full;
        }

        /**
         * These three aliases all give parseKind's answer; change parseKind, not them.
         */
        public static ImageKind kindFromFile(String file) {
            return parseKind(file);
        }

        public static ImageKind variantFromFileName(String file) {
            return parseKind(file);
        }

        public static ImageKind fromFileName(String file) {
            return parseKind(file);
        }

        /** A request for the given kind of the given artboard, keyed and scaled as options say. */
        public static ImageRequest create(Artboard artboard, ImageKind kind, com.zalbemex.crystal.ExportOptions options) {
            return com.zalbemex.crystal.ImageRequest.create(artboard, kind, options);
        }

        /** A request that only knows its kind, from a file name (DownloadImageRequest.create completes it). */
        public static ImageRequest of(String file) {
            return com.zalbemex.crystal.ImageRequest.of(file);
        }

        protected void fill(Artboard artboard, ImageKind kind, com.zalbemex.crystal.ExportOptions options) {
            // A null kind becomes Full, so kind is never null after fill.
            this.kind = kind == null ? ImageKind.Full : kind;
            this.artboardId = artboard == null ? null : artboard.id;
            // The key comes from options only when both options and artboard are present.
            // Otherwise scale keeps its current value (1 on a new request).
            if (options != null && artboard != null) {
                // The scale is worked out first because the key depends on it.
                this.scale = options.scale(artboard);
                this.key = options.key(this.kind, artboard.id, this.scale);
            } else {
                // The fallback key is a decimal int hash. For example, Full, no artboard and scale
                // 1 give Objects.hash(0, null, 1f) = "1065383007".
                this.key = String.valueOf(Objects.hash(this.kind.ordinal(), artboardId, scale));
            }
        }

        public ImageKind getKind() {
            return kind;
        }

        public String getArtboardId() {
            return artboardId;
        }

        public float getScale() {
            return scale;
        }

        /** The key: request id, cache key and stored file name alike. */
        public String getId() {
            return key;
        }

        /**
         * All five getters return the same field. For a request made by of() they all return null.
         */
        public String getImageId() {
            return key;
        }

        public String getKey() {
            return key;
        }

        public String getCacheKey() {
            return key;
        }

        public String getFileName() {
            return key;
        }

        /** The artboard screen's own (scaled-to-screen) requests go first in the queue. */
        public void setScaled(boolean scaled) {
            this.scaled = scaled;
        }

        /**
         * This is false unless setScaled(true) was called.
         */
        public boolean isPriority() {
            return scaled;
        }

        /** Path and query of the image on a Sketch Mirror server, for a session token. */
        public String buildUrl(String token) {
            // A null artboardId gives an empty path segment, as in "/artboards//full.png".
            String id = artboardId == null ? "" : artboardId;
            try {
                // URLEncoder does form encoding, so a space becomes "+". A literal "+" is already
                // "%2B" by then, so the replace turns only spaces into "%20": "a b+c" becomes
                // "a%20b%2Bc".
                id = URLEncoder.encode(id, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException ignored) {
            }
            // The float is printed in Java's form, so scale 2 reads "2.0". For "a b", Fixed, scale
            // 2 and token "t" the result is "/artboards/a%20b/fixed.png?scale=2.0&token=t". A null
            // token leaves "token=" empty.
            return "/artboards/" + id + "/" + kind.name().toLowerCase(Locale.ROOT) + ".png?scale=" + scale
                    + "&token=" + (token == null ? "" : token);
        }

        /** The image's HTTP address on a Sketch Mirror server (HTTP on the service port). */
        public String getUrl(String host, int port, String token) {
            // buildUrl supplies the leading slash, so nothing is added between port and path.
            return "http://" + host + ":" + port + buildUrl(token);
        }

        @Override
        public String toString() {
            return "ImageRequest{" + artboardId + " " + kind + " @" + scale + " key=" + key + "}";
        }
    }

    /** An image request of a document download (its key is the offline file name). */
    public static class DownloadImageRequest extends com.zalbemex.crystal.ImageRequest {
        public int documentHash;

        public static DownloadImageRequest create(Artboard artboard, ImageRequest kindOf, com.zalbemex.crystal.ExportOptions options, int documentHash) {
            DownloadImageRequest request = new DownloadImageRequest();
            // Only kindOf's kind is used; its key and scale are ignored. A null kindOf gives Full.
            request.fill(artboard, kindOf == null ? ImageRequest.ImageKind.Full : kindOf.getKind(), options);
            // The hash is set after fill and takes no part in the key.
            request.documentHash = documentHash;
            return request;
        }
    }

    /** The answer to one image request. Callers raise onImageLoaded/onImageFailed; implementers override any pair. */
    public interface ImageCallback {
        /**
         * Each event runs down a chain: onImageLoaded, then onSuccess, then onRequestComplete, and
         * the same for failure. Overriding a link without calling up stops the links below it. All
         * ends are no-ops, so an unoverridden result is dropped.
         */
        default void onImageLoaded(String id, String path) {
            onSuccess(id, path);
        }

        default void onImageFailed(String id) {
            onFailure(id);
        }

        default void onSuccess(String key, String path) {
            onRequestComplete(key, path);
        }

        default void onFailure(String key) {
            onRequestFailure(key);
        }

        default void onRequestComplete(String id, String path) {
        }

        default void onRequestFailure(String id) {
        }
    }

    /** Fetches artboard images over the open connection (ServerManager.getConnection()). */
    public interface ImageDownloader {
        void requestImage(ImageRequest request, ImageCallback callback);

        void cancelRequest(ImageRequest request);

        String getImageKey(ImageRequest.ImageKind kind, String name, float scale);

        float getArtboardScale(Artboard artboard);

        /**
         * These only forward to requestImage and cancelRequest, so implement those.
         */
        default void download(ImageRequest request, ImageCallback callback) {
            requestImage(request, callback);
        }

        default void cancel(ImageRequest request) {
            cancelRequest(request);
        }
    }

    /**
     * What a transport (ConnectionBase) tells ServerConnection. The transports' own names default to the events
     * ServerConnection handles, so each reaches it.
     */
    public interface ConnectionListener {
        void onMessage(String message);

        void onConnectionEstablished();

        void onCannotReachServer();

        void onConnectionLost();

        void onServerClosed();

        void onDisconnected(Exception e);

        void onImageLoaded(String id, String path);

        void onImageFailed(String id);

        /** Sign-in needed (Sketch Cloud). */
        void onUnauthorized();

        /** Sign-in failed. */
        void onAuthFailed();

        /** Signed in. */
        void onAuthenticated();

        /** Stored sign-in no longer valid. */
        void onTokenRevoked();

        /**
         * These defaults map the transports' names onto the abstract events above, so implementers
         * override only the abstract methods.
         */
        default void onOpen() {
            onConnectionEstablished();
        }

        /**
         * This does nothing unless overridden.
         */
        default void onUserConnected() {
        }

        default void onFailure() {
            onCannotReachServer();
        }

        default void onReconnecting() {
            onConnectionLost();
        }

        /**
         * This passes a null exception, unlike onError(null), which goes to onServerClosed.
         */
        default void onDisconnected() {
            onDisconnected(null);
        }

        /**
         * A null exception means the server closed the connection; a non-null one is a disconnect
         * with cause.
         */
        default void onError(Exception e) {
            if (e == null) {
                onServerClosed();
            } else {
                onDisconnected(e);
            }
        }

        default void onImageDownloaded(String id, String path) {
            onImageLoaded(id, path);
        }
    }

    /**
     * What ServerConnection tells its listeners (ServerManager). The calls default to the methods ServerManager
     * overrides.
     */
    public interface ArtboardListener3 {
        default void onStateChanged() {
            onConnectionStateChanged();
        }

        default void onManifestChanged(ManifestContent manifest) {
            onManifestReceived(manifest);
        }

        default void onPagesChanged(List<Page> pages) {
            onPagesUpdated(pages);
        }

        /**
         * File id and document id changes are dropped unless these are overridden.
         */
        default void onFileIdChanged(int fileId) {
        }

        default void onDocumentNameChanged(String name) {
            onServerChanged(name);
        }

        default void onDocumentIdChanged(String id) {
        }

        default void onFlowColorChanged(List<Float> flowColor) {
            onFlowColorsReceived(flowColor);
        }

        default void onArtboardUpdated(Artboard artboard) {
            onArtboardRequested(artboard);
        }

        default void onCurrentArtboardChanged(Artboard artboard) {
            onArtboardAutoSelect(artboard);
        }

        /**
         * Both unauthorized and revoked ask for credentials with no account name (null).
         */
        default void onUnauthorized() {
            onCredentialsNeeded(null);
        }

        /**
         * A failed sign-in reaches listeners as a server error with status 401.
         */
        default void onAuthFailed() {
            onServerError(HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        /**
         * A successful sign-in reaches listeners as onStarting.
         */
        default void onAuthenticated() {
            onStarting();
        }

        default void onTokenRevoked() {
            onCredentialsNeeded(null);
        }

        /**
         * The targets below are all no-ops, so a listener overrides only what it handles.
         */
        default void onConnectionStateChanged() {
        }

        default void onManifestReceived(ManifestContent manifest) {
        }

        default void onPagesUpdated(List<Page> pages) {
        }

        default void onServerChanged(String name) {
        }

        default void onFlowColorsReceived(List<Float> flowColor) {
        }

        default void onArtboardRequested(Artboard artboard) {
        }

        default void onArtboardAutoSelect(Artboard artboard) {
        }

        default void onCredentialsNeeded(String accountName) {
        }

        default void onServerError(int statusCode) {
        }

        default void onStarting() {
        }

        default void onSessionStarted() {
        }

        default void onSessionStopped() {
        }

        default void onConnectionLost() {
        }
    }

    /** What ServerManager tells its listeners (ServerManager.addListener). */
    public interface ServerListener {
        /** A connection began (connecting state entered). */
        default void onConnectingStarted() {
        }

        /**
         * Every event here is a no-op by default.
         */
        default void onStarting() {
        }

        default void onConnecting() {
        }

        default void onConnectionStateChanged() {
        }

        /** ServerManager.getConnectionState() (NONE / SUSPENDED / ATTEMPTING_CONNECTION) changed. */
        default void onConnectionStateChangedLate() {
        }

        /** Connected: the handshake finished. */
        default void onStable() {
        }

        default void onStableEntered() {
        }

        default void onSuspended() {
        }

        default void onConnectionLost() {
        }

        default void onNoConnection() {
        }

        default void onDisconnecting() {
        }

        default void onDisconnected() {
        }

        default void onSessionStopped() {
        }

        default void onServerError() {
        }

        /** Sketch Cloud asks for sign-in: hand them to ServerManager.provideCredentials. */
        default void onCredentialsNeeded() {
        }

        /** The document (its name) changed. */
        default void onServerChanged() {
        }

        default void onFlowColorsChanged() {
        }

        default void onPagesChanged() {
        }

        /** The list of servers changed. */
        default void onServersChanged() {
        }

        /** The images of an artboard changed. */
        default void onArtboardUpdated(String artboardId) {
        }

        /** Sketch's current artboard changed and auto-select is on. */
        default void onArtboardAutoSelected(String artboardId) {
        }

        default void onDisconnectRequested() {
        }

        default void onCableChanged() {
        }

        default void onUsbCorrupt() {
        }

        default void onVersionCompared(boolean appNewer, String accessoryVersion, String appVersion) {
        }
    }

    /** A ServerListener whose events arrive as the methods PageManager, DocumentStatusManager, ArtboardNavigator and Analytics override. */
    public interface ConnectionListener2 extends ServerListener {
        @Override
        default void onConnectionStateChanged() {
            // The connection change is seen before the document update.
            onConnectionChanged();
            onDocumentUpdated();
        }

        @Override
        default void onConnectionStateChangedLate() {
            onLoadStateChanged();
        }

        @Override
        default void onStable() {
            // onConnect runs before onConnected.
            onConnect();
            onConnected();
        }

        @Override
        default void onStableEntered() {
            onDocumentLoaded();
        }

        @Override
        default void onNoConnection() {
            // No connection and a server error reach the same two methods, so implementers cannot
            // tell them apart.
            onConnectionFailed();
            onConnectionError();
        }

        @Override
        default void onServerError() {
            onConnectionFailed();
            onConnectionError();
        }

        @Override
        default void onDisconnected() {
            // A disconnect also resets the document.
            onDisconnect();
            onDocumentReset();
        }

        @Override
        default void onServerChanged() {
            // The reset comes before the manifest change, so listeners clear old state before
            // reading the new one.
            onDocumentReset();
            onManifestChanged();
        }

        @Override
        default void onArtboardUpdated(String artboardId) {
            // An artboard update also fires onArtboardSelected, as an auto-select does, so
            // onArtboardSelected sees both.
            onArtboardUpdate(artboardId);
            onArtboardSelected(artboardId);
        }

        @Override
        default void onArtboardAutoSelected(String artboardId) {
            // This order is kept: the current-artboard update, then the pages screen, then the
            // selection.
            onCurrentArtboardUpdate(artboardId);
            onPageSelected(artboardId);
            onArtboardSelected(artboardId);
        }

        @Override
        default void onVersionCompared(boolean appNewer, String accessoryVersion, String appVersion) {
            // Arguments pass by position: versionTooHigh gets appNewer, ourVersion the accessory's
            // version and theirVersion the app's version.
            onUsbVersionMismatch(appNewer, accessoryVersion, appVersion);
        }

        @Override
        default void onDisconnectRequested() {
            // A disconnect request reaches implementers only as onUsbNoSketchServer.
            onUsbNoSketchServer();
        }

        default void onConnectionChanged() {
        }

        default void onLoadStateChanged() {
        }

        default void onDocumentReset() {
        }

        default void onDocumentLoaded() {
        }

        default void onDocumentUpdated() {
        }

        default void onManifestChanged() {
        }

        /** Artboard changed: PageManager's and ArtboardNavigator's name for an updated (or followed) artboard. */
        default void onArtboardSelected(String artboardId) {
        }

        /** Sketch's current artboard (PageManager passes it on to the pages screen). */
        default void onPageSelected(String artboardId) {
        }

        default void onConnected() {
        }

        default void onConnect() {
        }

        default void onDisconnect() {
        }

        default void onConnectionFailed() {
        }

        default void onConnectionError() {
        }

        default void onArtboardUpdate(String artboardId) {
        }

        default void onCurrentArtboardUpdate(String artboardId) {
        }

        default void onUsbNoSketchServer() {
        }

        default void onUsbVersionMismatch(boolean versionTooHigh, String ourVersion, String theirVersion) {
        }
    }

    /** What PageManager tells the pages screen. */
    public interface PageListener {
        default void onDocumentReset() {
        }

        default void onLoadStateChanged() {
        }

        default void onConnectionChanged() {
        }

        default void onPagesChanged() {
        }

        /** Sketch's current artboard, to open (auto-select). */
        default void onPageSelected(String artboardId) {
        }

        /** An artboard's images changed, on the given page. */
        default void onArtboardSelected(String artboardId, String pageId) {
        }
    }

    /** A PageListener whose events arrive as the methods PagesActivity overrides. */
    public interface DocumentCallback extends PageListener {
        @Override
        default void onDocumentReset() {
            // The document change comes before the title refresh.
            onDocumentChanged();
            // the document's name is the screen's title
            onSessionUpdated();
        }

        @Override
        default void onLoadStateChanged() {
            onConnectionStatusChanged();
        }

        @Override
        default void onConnectionChanged() {
            // A connection change reuses onSessionUpdated, the same call that follows a document
            // reset.
            onSessionUpdated();
        }

        @Override
        default void onPageSelected(String artboardId) {
            onArtboardAutoSelected(artboardId);
        }

        @Override
        default void onArtboardSelected(String artboardId, String pageId) {
            onArtboardUpdated(artboardId, pageId);
        }

        default void onSessionUpdated() {
        }

        default void onDocumentChanged() {
        }

        default void onConnectionStatusChanged() {
        }

        default void onArtboardAutoSelected(String artboardId) {
        }

        default void onArtboardUpdated(String artboardId, String pageId) {
        }
    }


    // artboard screen

    /** Events of ArtboardNavigator (the artboard screen's store): connection, selection, prototype navigation. */
    public interface ArtboardListener2 {
        /** called once when the listener is added */
        default void onAttached() {
        }

        default void onPagesChanged() {
        }

        /** an artboard's content changed */
        default void onArtboardUpdated(String artboardId) {
        }

        /** Sketch selected this artboard (current-artboard), unless the screen is locked */
        default void onArtboardSelected(String artboardId) {
        }

        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onConnectionFailed() {
        }

        /** a prototype hotspot was followed */
        default void onNavigate(com.zalbemex.crystal.models.Flow flow) {
        }

        /** one level back along the prototype's back stack */
        default void onNavigateBack() {
        }

        /** deeper prototype navigation needs a subscription */
        default void onNavigationBlocked() {
        }

        default void onLockChanged() {
        }

        default void onFitScreenChanged() {
        }

        default void onDragTutorialDismissed() {
        }
    }

    /**
     * An ArtboardListener2 whose events arrive as the methods the artboard fragment and Analytics override.
     */
    public interface ArtboardListener extends ArtboardListener2 {
        @Override
        default void onArtboardUpdated(String artboardId) {
            onArtboardChanged(artboardId);
        }

        @Override
        default void onPagesChanged() {
            // A pages change reaches implementers only as a possible hitbox colour change.
            onHitboxColorChanged();
        }

        @Override
        default void onNavigate(com.zalbemex.crystal.models.Flow flow) {
            onPrototypeClick(flow);
        }

        @Override
        default void onNavigateBack() {
            onPrototypeBack();
        }

        @Override
        default void onNavigationBlocked() {
            // Blocked navigation reaches implementers as onFreeLimitReached.
            onFreeLimitReached();
        }

        @Override
        default void onLockChanged() {
            onPinToggle();
        }

        @Override
        default void onFitScreenChanged() {
            onScaleToggle();
        }

        @Override
        default void onDragTutorialDismissed() {
            onDragTutorialHidden();
        }

        default void onArtboardChanged(String artboardId) {
        }

        /** the document's hitbox (flow) colour may have changed */
        default void onHitboxColorChanged() {
        }

        default void onPrototypeClick(com.zalbemex.crystal.models.Flow flow) {
        }

        default void onPrototypeBack() {
        }

        default void onFreeLimitReached() {
        }

        default void onPinToggle() {
        }

        default void onScaleToggle() {
        }

        default void onDragTutorialHidden() {
        }
    }

    /**
     * Gestures of FlowView; they arrive as the methods ArtboardFragment overrides.
     */
    public interface FlowViewListener {
        /**
         * The defaults route gestures to the abstract methods below, which implementers must
         * supply.
         */
        default boolean canNavigateBack() {
            return canGoBack();
        }

        default void onFlowSelected(com.zalbemex.crystal.models.Flow flow) {
            onFlowClicked(flow);
        }

        default void onBackAction() {
            onBack();
        }

        default void onDoubleTap() {
            onToggleFitScreen();
        }

        /** two-finger drag down from the top half */
        default void onSwipeDownTop() {
            onShowStatusBar();
        }

        /** two-finger drag up in the top half */
        default void onSwipeUpTop() {
            onHideStatusBar();
        }

        /** two-finger drag up from the bottom half */
        default void onSwipeUpBottom() {
            onShowNavigation();
        }

        /** two-finger drag down in the bottom half */
        default void onSwipeDownBottom() {
            onHideNavigation();
        }

        /** a touch dismissed the drag tutorial */
        default void onTwoFingerCancel() {
            onDragTutorialDismissed();
        }

        /**
         * A touch down does nothing unless overridden.
         */
        default void onTouchDown() {
        }

        default void onLongPress() {
            onShowToolbar();
        }

        boolean canGoBack();

        void onFlowClicked(com.zalbemex.crystal.models.Flow flow);

        void onBack();

        void onToggleFitScreen();

        void onDragTutorialDismissed();

        void onShowStatusBar();

        void onHideStatusBar();

        void onShowNavigation();

        void onHideNavigation();

        void onShowToolbar();

        void onHideToolbar();
    }

    /** DisplaySettings changed (toolbar, status bar, navigation visibility). */
    public interface SettingsListener {
        void onSettingsChanged();
    }

    /** Analytics' remote config changed. */
    public interface ConfigListener {
        void onConfigChanged();
    }

    // offline documents

    /** Events of ArtboardDownloadService for one document. */
    public interface DownloadListener {
        void onDownloadProgress(String documentId, float progress);

        void onDownloadComplete(String documentId);

        void onDownloadFailed(String documentId);
    }

    /** A DownloadListener whose events arrive as the methods DocumentStatusManager overrides. */
    public static class DownloadListenerAdapter implements DownloadListener {
        @Override
        public void onDownloadProgress(String documentId, float progress) {
            onDocumentDownloadProgress(documentId, progress);
        }

        @Override
        public void onDownloadComplete(String documentId) {
            onDocumentDownloadSuccess(documentId);
        }

        @Override
        public void onDownloadFailed(String documentId) {
            onDocumentDownloadError(documentId);
        }

        public void onDocumentDownloadProgress(String manifestId, float progress) {
        }

        public void onDocumentDownloadSuccess(String manifestId) {
        }

        public void onDocumentDownloadError(String manifestId) {
        }
    }

    /**
     * Events of DocumentDownloadManager: its list of downloaded documents (indexes into getServers()),
     * its download service, downloads and deletion. (Only offline-document code uses it.)
     */
    public interface SessionCallback {
        void onServersLoaded();

        void onServiceConnected();

        void onDeleteStarted();

        void onServerAdded(int index);

        void onServerUpdated(int index);

        void onServerRemoved(int index);

        void onDownloadStatusChanged();
    }

    /**
     * A SessionCallback whose events arrive as the methods the pages screen and the downloaded documents list
     * override.
     */
    public abstract static class SessionCallbackAdapter implements SessionCallback {
        @Override
        public void onServersLoaded() {
            onStateChanged();
        }

        @Override
        public void onServiceConnected() {
            onDownloadStateChanged();
        }

        @Override
        public void onDeleteStarted() {
            onDocumentDeleted();
        }

        @Override
        public void onServerAdded(int index) {
            onStateChanged();
        }

        /** a downloaded document's progress or state changed: index is its position in the list */
        @Override
        public void onServerUpdated(int index) {
            // Only updates keep the index, so a single list item can be redrawn.
            onProgress(index);
        }

        @Override
        public void onServerRemoved(int index) {
            onStateChanged();
        }

        @Override
        public void onDownloadStatusChanged() {
            // The menu state is told before the list.
            onDownloadStateChanged();
            onStateChanged();
        }

        /** the open document's download state changed (menu state) */
        public void onDownloadStateChanged() {
        }

        /** the open document's download was deleted */
        public void onDocumentDeleted() {
        }

        /** the item at this list position changed (download progress) */
        public void onProgress(int index) {
        }

        /** the list of downloaded documents changed */
        public void onStateChanged() {
        }
    }

    /** DocumentStatusManager's notification panel state changed. */
    public interface StatusListener {
        void onStatusChanged();
    }
}
