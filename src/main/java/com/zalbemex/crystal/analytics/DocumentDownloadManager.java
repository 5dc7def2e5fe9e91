/*
 * Keeps the list of downloaded documents as LocalServer entries and drives downloads of the open
 * document through a bound ArtboardDownloadService. The first getInstance reads all stored
 * metadata on a pool thread and posts it back to the constructing thread's handler, where the list
 * is rebuilt and each SessionCallback is told. startDownload binds and starts the service, asks
 * DocumentStatusManager to track progress, and updates or appends the open document's entry. Once
 * the service connects, its download events become per-entry update and status-change callbacks.
 * The open document's id, name and manifest come from the ServerManager singleton, which
 * DocumentStatusManager also reads.
 */
package com.zalbemex.crystal.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.zalbemex.crystal.App;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.DownloadStore;
import com.zalbemex.crystal.ModelInterfaces.DownloadListener;
import com.zalbemex.crystal.ModelInterfaces.DownloadListenerAdapter;
import com.zalbemex.crystal.ModelInterfaces.SessionCallback;
import com.zalbemex.crystal.NotificationPanel;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.models.DownloadMetadata;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.LocalServer;
import com.zalbemex.crystal.services.ArtboardDownloadService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentDownloadManager {
    private ArtboardDownloadService downloadService;
    /**
     * Copy-on-write lets a callback add or remove listeners during a notify loop without
     * ConcurrentModificationException; each loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<SessionCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * The indexes sent to listeners in onServerAdded, onServerUpdated and onServerRemoved are
     * positions in this list, found by DownloadStore.indexOfServerManifest.
     */
    private final DataList<BaseServer> servers = new DataList<>();
    private static DocumentDownloadManager instance;
    private final ServerManager documentState;
    private final DocumentStatusManager statusManager;
    /**
     * Every startDownload binds with this same connection. Only after it connects is
     * serverDownloadListener registered, so no download events arrive before a download has been
     * started.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((ArtboardDownloadService.LocalBinder) service).getService();
            downloadService.addDownloadListener(serverDownloadListener);
            notifyServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until a new connection, getDownloadProgress returns 0 and isDownloading returns
            // false.
            downloadService = null;
        }
    };

    private DocumentDownloadManager() {
        documentState = ServerManager.getInstance();
        statusManager = DocumentStatusManager.getInstance();
        // Whatever thread DocumentStatusManager notifies from, the status-change callback is
        // re-posted to the main looper so listeners receive it there.
        statusManager.addListener(() -> new Handler(Looper.getMainLooper()).post(this::notifyDownloadStatusChanged));
        loadServersInBackground();
    }

    /**
     * Lazy singleton: the first call builds the instance, which also starts the background load of
     * stored downloads.
     */
    public static DocumentDownloadManager getInstance() {
        if (instance == null) {
            instance = new DocumentDownloadManager();
        }
        return instance;
    }

    /**
     * The raw list's elements are cast to DownloadMetadata. The list is cleared before refilling,
     * so 3 stored entries give exactly 3 LocalServers and one onServersLoaded per listener.
     */
    private void populateServers(List downloads) {
        servers.clear();
        for (int i = 0; i < downloads.size(); i++) {
            DownloadMetadata metadata = (DownloadMetadata) downloads.get(i);
            servers.add(new LocalServer(metadata));
        }
        for (SessionCallback listener : listeners) {
            listener.onServersLoaded();
        }
    }

    private void loadServersAsync(Handler main) {
        // Runs on a pool thread, so the disk read stays off the handler's thread; only the rebuild
        // is posted back.
        final List downloads = DownloadStore.loadAllMetadata(App.getInstance());
        main.post(() -> {
            populateServers(downloads);
        });
    }

    private void loadServersInBackground() {
        // The no-argument Handler binds to the looper of the thread building the manager, so that
        // thread must have a Looper; populateServers later runs there.
        Handler main = new Handler();

        ThreadPools.getDefaultPool().execute(() -> {
            loadServersAsync(main);
        });
    }

    private void notifyServiceConnected() {
        for (SessionCallback listener : listeners) {
            listener.onServiceConnected();
        }
    }

    public void addListener(SessionCallback listener) {
        listeners.add(listener);
    }

    /**
     * Order matters: listeners hear onDeleteStarted first, then stored data is deleted, an active
     * download of it is cancelled, and the entry is removed with its old index. A document not in
     * the list gets no onServerRemoved.
     */
    public void deleteDownloadedDocument() {
        Analytics.getInstance().logEvent(AnalyticsEvent.DELETE_DOWNLOADED_DOCUMENT);

        for (SessionCallback listener : listeners) {
            listener.onDeleteStarted();
        }
        String manifestId = documentState.getManifestId();
        DownloadStore.deleteDownload(App.getInstance(), manifestId);
        // A null service means nothing was bound or it disconnected, so there is no running
        // download to cancel.
        if (downloadService != null && downloadService.isDownloading(manifestId)) {
            downloadService.cancelDocument(manifestId);
        }
        int index = DownloadStore.indexOfServerManifest(manifestId, servers);
        if (index >= 0) {
            servers.remove(index);
            for (SessionCallback listener : listeners) {
                listener.onServerRemoved(index);
            }
        }
    }

    public void removeListener(SessionCallback listener) {
        listeners.remove(listener);
    }

    public void startDownload() {
        String manifestId = documentState.getManifestId();
        String manifestName = documentState.getManifestName();

        Intent intent = new Intent(App.getInstance(), ArtboardDownloadService.class);
        intent.putExtra("EXTRA_DOCUMENT_ID", manifestId);
        intent.putExtra("EXTRA_DOCUMENT_NAME", manifestName);
        // BIND_AUTO_CREATE creates the service if needed; binding delivers the service object,
        // while the foreground start keeps the download running beyond the binding.
        App.getInstance().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.startForegroundService(App.getInstance(), intent);
        // Switches the status panel to DOWNLOAD_PROGRESS at 0 and binds the status manager's own
        // connection.
        statusManager.startDownloadTracking();

        // An already listed document gets its entry's manifest replaced and is reported as
        // updated; otherwise a new entry is appended, but only if a manifest is loaded.
        int removeIndex = DownloadStore.indexOfServerManifest(manifestId, servers);
        if (removeIndex >= 0) {
            LocalServer server = (LocalServer) servers.get(removeIndex);
            server.metadata.manifest = documentState.getManifest();
            server.metadata.appVersion = 75;
            for (SessionCallback listener : listeners) {
                listener.onServerUpdated(removeIndex);
            }
        } else if (documentState.getManifest() != null) {
            DownloadMetadata metadata = DownloadMetadata.fromManifest(documentState.getManifest());
            servers.add(new LocalServer(metadata));

            for (SessionCallback listener : listeners) {
                // The new entry is last: with 4 entries before, listeners get onServerAdded(4).
                listener.onServerAdded(servers.size() - 1);
            }
        }

        // Binding is asynchronous, so listeners are told here as well as when the connection
        // completes and may hear onServiceConnected twice.
        notifyServiceConnected();
    }

    /**
     * Returns 0 when no service is bound or the id is null.
     */
    public float getDownloadProgress(String manifestId) {
        if (downloadService != null && manifestId != null) {
            return downloadService.getProgress(manifestId);
        }
        return 0;
    }

    /**
     * Returns the live list, the same object as getServerItems.
     */
    public DataList<BaseServer> getServers() {
        return servers;
    }

    public DataList<BaseServer> getServerItems() {
        return servers;
    }

    public boolean isAvailableOffline() {
        // True only when the open document is not a remote one with a loaded manifest and stored
        // metadata exists for its id.
        return !hasRemoteManifest() && isDocumentDownloaded();
    }

    public boolean hasMissingFiles() {
        NotificationPanel notificationPanelState = statusManager.getDocumentState();
        // Either missing-files state, for the open manifest or for a downloaded copy, counts.
        return notificationPanelState.getDownloadState() == NotificationPanel.DownloadState.DOCUMENT_ERROR_MISSING_FILES
                || notificationPanelState.getDownloadState() == NotificationPanel.DownloadState.DOWNLOAD_ERROR_MISSING_FILES;
    }

    public boolean hasRemoteManifest() {
        // Remote means the current server is not a LocalServer and a manifest is loaded; a remote
        // server whose manifest has not arrived counts as not remote.
        return !(documentState.getServer() instanceof LocalServer) && documentState.getManifest() != null;
    }

    public boolean isDocumentDownloaded() {
        Context context = App.getInstance();
        return DownloadStore.hasMetadata(context, documentState.getManifestId());
    }

    public boolean isDownloadInProgress() {
        String manifestId = documentState.getManifestId();
        return isDownloading(manifestId);
    }

    public boolean isDownloading(String manifestId) {
        // Always false while no service is bound.
        return downloadService != null && downloadService.isDownloading(manifestId);
    }

    // the download service's events for the list of downloaded documents
    private final DownloadListener serverDownloadListener = new DownloadListenerAdapter() {
        @Override
        public void onDocumentDownloadProgress(String manifestId, float progress) {
            // Unlike success and error, progress is not posted to the main looper; listeners run
            // on the thread the service reports from.
            notifyServerUpdated(manifestId);
        }

        @Override
        public void onDocumentDownloadSuccess(String manifestId) {
            // Entry update comes before the status change, both on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                notifyServerUpdated(manifestId);
                notifyDownloadStatusChanged();
            });
        }

        @Override
        public void onDocumentDownloadError(String manifestId) {
            new Handler(Looper.getMainLooper()).post(() -> {
                notifyServerUpdated(manifestId);
                notifyDownloadStatusChanged();
            });
        }
    };

    private void notifyServerUpdated(String manifestId) {
        // A download for a document absent from the list produces no callback.
        int index = DownloadStore.indexOfServerManifest(manifestId, servers);
        if (index >= 0) {
            for (SessionCallback listener : listeners) {
                listener.onServerUpdated(index);
            }
        }
    }

    private void notifyDownloadStatusChanged() {
        for (SessionCallback listener : listeners) {
            listener.onDownloadStatusChanged();
        }
    }

    // the names the pages screen calls these by

    public void deleteDocument() {
        // Alias used by the pages screen; the same analytics event and callbacks fire.
        deleteDownloadedDocument();
    }

    public boolean isSyncing() {
        return isDownloadInProgress();
    }

    public boolean isDownloaded() {
        return isDocumentDownloaded();
    }

    public boolean isConnected() {
        return hasRemoteManifest();
    }

    public boolean hasSyncError() {
        return hasMissingFiles();
    }

    public boolean hasOfflineFiles() {
        return isAvailableOffline();
    }
}
