/*
 * Maintains the open document's NotificationPanel state (download state, progress, missing-file
 * counts, rating and email prompts) and tells StatusListeners when parts of it change.
 * ServerManager events drive it: a load-state change resets everything and cancels pending
 * prompts, a loaded document schedules prompts two seconds later if Analytics asks for them, and
 * manifest or document updates trigger a refresh. A refresh counts files on a pool thread and
 * posts the result to the handler of the calling thread: a local document's manifest is checked
 * directly, a remote one is compared with its downloaded copy for missing files and a changed
 * fileID. Download events arrive only after startDownloadTracking binds the download service.
 */
package com.zalbemex.crystal.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.zalbemex.crystal.App;
import com.zalbemex.crystal.DownloadStore;
import com.zalbemex.crystal.ExportTally;
import com.zalbemex.crystal.ModelInterfaces.ConnectionListener2;
import com.zalbemex.crystal.ModelInterfaces.DownloadListener;
import com.zalbemex.crystal.ModelInterfaces.DownloadListenerAdapter;
import com.zalbemex.crystal.ModelInterfaces.StatusListener;
import com.zalbemex.crystal.NotificationPanel;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.connections.ConnectionMessages.AdaptiveKeyProvider;
import com.zalbemex.crystal.models.DownloadMetadata;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.services.ArtboardDownloadService;

import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class DocumentStatusManager {
    /**
     * Copy-on-write so notify loops walk a snapshot; addListener uses addIfAbsent, so one listener
     * is held once.
     */
    private final CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList();
    private ArtboardDownloadService downloadService;
    private static DocumentStatusManager instance;
    private final ServerManager documentModel;
    /**
     * Created in the constructor, so prompts run on the looper of the thread that first called
     * getInstance.
     */
    private final Handler handler;
    /**
     * One mutable panel for the open document; getDocumentState hands out this live object.
     */
    private NotificationPanel documentState = new NotificationPanel();
    /**
     * Held as fields so removeCallbacks can cancel the very Runnable that was posted; a fresh
     * lambda would not match.
     */
    private Runnable ratingPromptTask = () -> showRatingPrompt();
    private Runnable emailPromptTask = () -> showEmailListPrompt();
    private ConnectionListener2 documentListener = new ConnectionListener2() {
        @Override
        public void onLoadStateChanged() {
            // Clears the download state and cancels both pending prompts before clearing their
            // states, so a delayed prompt cannot reappear after the reset.
            documentState.setDownloadState(NotificationPanel.DownloadState.NONE);
            DocumentStatusManager.this.handler.removeCallbacks(ratingPromptTask);
            documentState.setRatingState(NotificationPanel.RatingState.NONE);
            DocumentStatusManager.this.handler.removeCallbacks(emailPromptTask);
            documentState.setEmailState(NotificationPanel.EmailState.NONE);
        }

        @Override
        public void onDocumentLoaded() {
            boolean showRatingPrompt = Analytics.getInstance().shouldShowRatingPrompt();
            Timber.d("showRatingPrompt: " + showRatingPrompt);
            if (showRatingPrompt) {
                // Each prompt is scheduled independently 2000 ms later and may be cancelled by a
                // load-state change before it runs.
                DocumentStatusManager.this.handler.postDelayed(ratingPromptTask, 2000);
            }
            boolean showEmailListPrompt = Analytics.getInstance().shouldShowEmailPrompt();
            Timber.d("showEmailListPrompt: " + showEmailListPrompt);
            if (showEmailListPrompt) {
                DocumentStatusManager.this.handler.postDelayed(emailPromptTask, 2000);
            }
        }

        @Override
        public void onDocumentUpdated() {
            refreshDocumentStatus();
        }

        @Override
        public void onManifestChanged() {
            String manifestId = documentModel.getManifestId();
            // Progress is 0 unless DocumentDownloadManager has a bound service.
            float progress = DocumentDownloadManager.getInstance().getDownloadProgress(manifestId);
            documentState.setDocument(manifestId, documentModel.getManifestName(), progress);

            refreshDocumentStatus();
        }
    };

    /**
     * A separate connection from DocumentDownloadManager's; on connect every listener is told once
     * so the screen can read the state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((ArtboardDownloadService.LocalBinder) service).getService();
            downloadService.addDownloadListener(downloadListener);
            for (StatusListener listener : listeners) {
                listener.onStatusChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    private DownloadListener downloadListener = new DownloadListenerAdapter() {
        @Override
        public void onDocumentDownloadProgress(String manifestId, float progress) {
            // Progress is stored only for the open document, but listeners are notified for any
            // download with a listed entry: another document at 40% leaves the panel's progress
            // unchanged yet still fires onStatusChanged.
            if (manifestId.equals(documentModel.getManifestId())) {
                documentState.setProgress(progress);
            }
            int index = DownloadStore.indexOfServerManifest(manifestId, DocumentDownloadManager.getInstance().getServers());
            if (index >= 0) {
                for (StatusListener listener : listeners) {
                    listener.onStatusChanged();
                }
            }
        }

        @Override
        public void onDocumentDownloadSuccess(String manifestId) {
            // Success of some other document changes nothing and notifies no one.
            if (manifestId.equals(documentModel.getManifestId())) {
                documentState.setDownloadState(NotificationPanel.DownloadState.DOWNLOAD_SUCCESS);
            }

            if (manifestId.equals(documentModel.getManifestId())) {
                for (StatusListener listener : listeners) {
                    listener.onStatusChanged();
                }
            }
        }

        @Override
        public void onDocumentDownloadError(String manifestId) {
            // The match is only logged; a refresh runs whichever document failed.
            boolean isManifestId = manifestId.equals(documentModel.getManifestId());
            Timber.d("onDocumentDownloadError: " + manifestId + " is current: " + isManifestId);
            refreshDocumentStatus();
        }
    };

    private DocumentStatusManager() {
        documentModel = ServerManager.getInstance();
        documentModel.addListener(documentListener);
        handler = new Handler();
    }

    private void applyManifestStatus(ExportTally tally) {
        // With 12 files of which 3 are missing, counts 12 and 3 are stored and the state is
        // DOCUMENT_ERROR_MISSING_FILES; with none missing the state becomes NONE and earlier
        // counts stay.
        if (tally.hasMissing()) {
            documentState.setFileCounts(tally.total, tally.missing);
            documentState.setDownloadState(NotificationPanel.DownloadState.DOCUMENT_ERROR_MISSING_FILES);
        } else {
            documentState.setDownloadState(NotificationPanel.DownloadState.NONE);
        }
    }

    private void verifyManifestFiles(Handler main) {
        ManifestContent manifest = documentModel.getManifest();
        // With no manifest loaded nothing is posted and the state stays as it was.
        if (manifest != null) {
            // a remote document's manifest came after this check was chosen: its arrival checks the downloaded copy
            if (DocumentDownloadManager.getInstance().hasRemoteManifest()) {
                return;
            }
            // Counting runs on the pool thread; only applying the tally is posted back.
            ExportTally tally = ExportTally.count(manifest, documentModel.getConnectionCallback());
            main.post(() -> {
                applyManifestStatus(tally);
            });
        }
    }

    private void checkDownloadedDocument(Handler main) {
        // Metadata is null when nothing is stored for this id; checkDownloadState handles that.
        DownloadMetadata metadata = DownloadStore.loadMetadata(App.getInstance(), documentModel.getManifestId());
        main.post(() -> {
            checkDownloadState(metadata, main);
        });
    }

    private void refreshDocumentStatus() {
        // The no-argument Handler binds to the calling thread's looper, which must exist; results
        // of both branches are posted there.
        Handler main = new Handler();
        // remote documents are checked against their downloaded copy
        if (!DocumentDownloadManager.getInstance().hasRemoteManifest()) {
            ThreadPools.getDefaultPool().execute(() -> {
                verifyManifestFiles(main);
            });
        } else {
            ThreadPools.getDefaultPool().execute(() -> {
                checkDownloadedDocument(main);
            });
        }
    }

    /**
     * Lazy singleton; construction registers documentListener with ServerManager.
     */
    public static DocumentStatusManager getInstance() {
        if (instance == null) {
            instance = new DocumentStatusManager();
        }
        return instance;
    }

    private void showRatingPrompt() {
        documentState.setRatingState(NotificationPanel.RatingState.PROMPT);
        for (StatusListener listener : listeners) {
            listener.onStatusChanged();
        }
    }

    private void showEmailListPrompt() {
        documentState.setEmailState(NotificationPanel.EmailState.PROMPT);
        for (StatusListener listener : listeners) {
            listener.onStatusChanged();
        }
    }

    private void applyDownloadStatus(ExportTally tally, DownloadMetadata metadata) {
        ManifestContent manifestContent = documentModel.getManifest();
        // If the manifest has gone by the time the result is posted, the state is left unchanged.
        if (manifestContent != null) {
            if (tally.hasMissing()) {
                // missing files in download
                documentState.setFileCounts(tally.total, tally.missing);
                documentState.setDownloadState(NotificationPanel.DownloadState.DOWNLOAD_ERROR_MISSING_FILES);
            } else {
                // downloaded document
                boolean needsUpdate = metadata.manifest.fileID != manifestContent.fileID;
                // A complete downloaded copy whose stored manifest fileID differs from the open
                // manifest's is DOWNLOAD_OUTDATED.
                if (needsUpdate) {
                    documentState.setDownloadState(NotificationPanel.DownloadState.DOWNLOAD_OUTDATED);
                } else {
                    documentState.setDownloadState(NotificationPanel.DownloadState.NONE);
                }
            }
        }
    }

    private void verifyDownloadedFiles(DownloadMetadata metadata, Handler main) {
        // Counting with a key provider built from the stored metadata checks the downloaded files
        // rather than the server's.
        AdaptiveKeyProvider keyProvider = new AdaptiveKeyProvider(metadata);
        ExportTally tally = ExportTally.count(metadata.manifest, keyProvider);
        main.post(() -> {
            applyDownloadStatus(tally, metadata);
        });
    }

    private void checkDownloadState(DownloadMetadata metadata, Handler main) {
        // Cases: a running download gives DOWNLOAD_PROGRESS whether or not metadata exists; no
        // metadata and no download gives NONE; metadata and no download starts file verification
        // on the pool thread.
        if (metadata == null || DocumentDownloadManager.getInstance().isDownloadInProgress()) {
            if (DocumentDownloadManager.getInstance().isDownloadInProgress()) {
                documentState.setDownloadState(NotificationPanel.DownloadState.DOWNLOAD_PROGRESS);
            } else {
                documentState.setDownloadState(NotificationPanel.DownloadState.NONE);
            }
        } else {
            ThreadPools.getDefaultPool().execute(() -> {
                verifyDownloadedFiles(metadata, main);
            });
        }
    }

    public void startDownloadTracking() {
        // The panel shows progress at 0 before the service connects; each call binds again with
        // the same connection.
        documentState.setDownloadState(NotificationPanel.DownloadState.DOWNLOAD_PROGRESS);
        documentState.setProgress(0);
        Intent downoadIntent = new Intent(App.getInstance(), ArtboardDownloadService.class);
        App.getInstance().bindService(downoadIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public String getEmailListRequestBody() {
        // Read from Analytics' remote config under this key.
        return Analytics.getInstance().getRemoteConfig().getString("email_list_request_body");
    }

    public String getFeedbackRequestBody() {
        return Analytics.getInstance().getRemoteConfig().getString("feedback_request_body");
    }

    public NotificationPanel getDocumentState() {
        return documentState;
    }

    public NotificationPanel getNotificationPanel() {
        return getDocumentState();
    }

    public void addListener(StatusListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    public String getRateRequestBody() {
        return Analytics.getInstance().getRemoteConfig().getString("rate_request_body");
    }
}
