/*
 * Downloads every image of the document ServerManager is serving so it can be viewed offline, with
 * a foreground notification showing progress. A start intent is handled on a pool thread, which
 * checks the document against the served manifest, records it in id-keyed collections, writes
 * metadata and queues one DownloadJob per artboard image. A single ImageFetchTask drains that
 * shared queue for all documents, and its callbacks raise the completed count, refresh the
 * notification and tell listeners. A document is dropped when its count reaches its total, on its
 * first failure or on cancel, and the service stops once none remain.
 */
package com.zalbemex.crystal.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalbemex.crystal.App;
import com.zalbemex.crystal.DownloadStore;
import com.zalbemex.crystal.ModelInterfaces.DownloadImageRequest;
import com.zalbemex.crystal.ModelInterfaces.DownloadListener;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.AnalyticsEvent;
import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class ArtboardDownloadService extends Service
{
    private final IBinder binder = new LocalBinder();

    /**
     * Documents currently downloading; isDownloading and every listener notification check
     * membership here.
     */
    private List<String> activeDocumentIds = new ArrayList<>();
    private Map<String, String> documentNames = new HashMap<>();

    /**
     * Expected and finished image counts per document; a missing entry means the document is not
     * tracked, and progress is completed divided by total.
     */
    private Map<String, Integer> totalCounts = new HashMap<>();
    private Map<String, Integer> completedCounts = new HashMap<>();

    /**
     * Shared by all documents: the running ImageFetchTask polls it while this service adds and
     * cancels jobs.
     */
    private final Queue<DownloadJob> pendingRequests = new ConcurrentLinkedQueue<>();
    private final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The last fetcher started, kept only to tell whether one is still running.
     */
    private AsyncTask<Void, Integer, Void> downloadTask;

    private void onDownloadJobComplete(String documentId)
    {
        Integer count = completedCounts.get(documentId);
        Integer requests = totalCounts.get(documentId);
        // Late callbacks for a cancelled or failed document find no counts and stop here.
        if (count == null || requests == null) {
            return;
        }
        count += 1;
        completedCounts.put(documentId, count);
        buildNotification(documentId);
        // Example: with total 8, the seventh image gives progress 0.875; the eighth brings the
        // count to 8, so listeners get 1.0 and completion and the document is removed.
        if (count >= requests) {
            if (isDownloading(documentId)) {
                Analytics.getInstance().logEvent(AnalyticsEvent.DOCUMENT_DOWNLOAD_COMPLETE);
                for (DownloadListener listener: listeners) {
                    listener.onDownloadProgress(documentId, 1.0f);
                    listener.onDownloadComplete(documentId);
                }
            }
            removeDocument(documentId);
        } else {
            float progress = (float)count / (float)requests;
            if (!isDownloading(documentId)) {
                return;
            }
            for (DownloadListener listener: listeners) {
                listener.onDownloadProgress(documentId, progress);
            }
        }
    }

    private void removeDocument(String documentId)
    {
        activeDocumentIds.remove(documentId);
        documentNames.remove(documentId);
        totalCounts.remove(documentId);
        completedCounts.remove(documentId);
        // The service leaves the foreground and stops only when no document remains;
        // stopForeground(false) keeps the notification, which the cancel below then removes.
        if (activeDocumentIds.isEmpty()) {
            stopForeground(false);
            stopSelf();
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(notificationId(documentId));
    }

    private ImageFetchTask.FetchCallback fetchCallback = new ImageFetchTask.FetchCallback()
    {
        @Override
        public void onImageDownloaded(DownloadJob job)
        {
            onDownloadJobComplete(job.documentId);
        }

        @Override
        public void onImageFailed(String id)
        {
            // Only a document's first failure is reported; cancelDocument drops it, so later
            // failures for the same id return here.
            if (!isDownloading(id)) {
                // the document's download already failed or was cancelled
                return;
            }
            Analytics.getInstance().logEvent(AnalyticsEvent.DOCUMENT_DOWNLOAD_FAILURE);
            for (DownloadListener listener: listeners) {
                listener.onDownloadFailed(id);
            }
            // Removes the document's queued jobs so no more of its images are fetched.
            cancelDocument(id);
        }
    };

    private void createNotificationChannel()
    {
        // Channels exist only from API 26; creating a channel whose id already exists keeps the
        // existing one, so calling this on every build is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Offline Downloads";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("crystal", name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String documentId)
    {
        Integer completedCount = completedCounts.get(documentId);
        Integer requestCount = totalCounts.get(documentId);
        // Until queueImageRequests sets the counts the bar is indeterminate; the title falls back
        // to the id when no name is stored.
        boolean determinate = (completedCount != null && requestCount != null);
        String documentName = documentId;
        if (documentNames.containsKey(documentId)) {
            documentName = documentNames.get(documentId);
        }
        createNotificationChannel();
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "crystal")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(String.format("Downloading \"%s\"", documentName))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setProgress(determinate ? requestCount : 0, determinate ? completedCount : 0, !determinate);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Notification notification = builder.build();
        notificationManager.notify(notificationId(documentId), notification);
        return notification;
    }

    private int notificationId(String documentId)
    {
        // Equal ids give equal codes, so each build replaces the document's earlier notification
        // instead of adding one.
        return documentId.hashCode();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Timber.d("onStartCommand");
        processIntent(intent);
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing the process.
        return START_NOT_STICKY;
    }

    private void processIntent(Intent intent)
    {
        // onStartCommand returns at once; validation, metadata writing and queueing run on a pool
        // thread.
        ThreadPools.getDefaultPool().execute(() -> startDocumentDownload(intent));
    }

    private void startDocumentDownload(Intent intent)
    {
        String documentId = intent.getStringExtra("EXTRA_DOCUMENT_ID");
        String documentName = intent.getStringExtra("EXTRA_DOCUMENT_NAME");
        if (documentId == null || documentName == null) {
            Timber.w("Invalid intent data");
            return;
        }
        ServerManager state = ServerManager.getInstance();
        ManifestContent manifestContent = state.getManifest();
        // Only the document being served right now can be downloaded; otherwise its state is
        // cleared and listeners are told on the main thread.
        if (manifestContent == null || state.getManifestId() == null || !state.getManifestId().equals(documentId)) {
            Timber.w("cannot download document " + documentId + " because it is not currently being served");
            removeDocument(documentId);
            new Handler(getMainLooper()).post(() -> notifyFailure(documentId));
            return;
        }
        if (!Objects.equals(manifestContent.id, documentId)) {
            Timber.d("Current manifest does not match give document id: " + documentId);
            return;
        }
        // A repeat request for a document already downloading is ignored, so its jobs are not
        // queued twice.
        if (activeDocumentIds.contains(documentId)) {
            Timber.d("Already downloading document " + documentId);
            return;
        }
        Analytics.getInstance().logEvent(AnalyticsEvent.DOWNLOAD_DOCUMENT);
        activeDocumentIds.add(documentId);
        documentNames.put(documentId, documentName);
        Notification notification = buildNotification(documentId);
        startForeground(notificationId(documentId), notification);
        Context app = App.getInstance();
        // A failed metadata write is only logged; the images are still fetched.
        if (!DownloadStore.writeMetadata(app, documentId, manifestContent)) {
            Timber.w("failed to write metadata file");
        }
        Timber.d("beginning image fetches");
        queueImageRequests(manifestContent);
        Timber.d("all image requests sent");

        ensureFetcherRunning();

    }

    private void notifyFailure(String documentId)
    {
        for (DownloadListener listener: listeners) {
            listener.onDownloadFailed(documentId);
        }
    }

    private void startFetching()
    {
        ImageFetchTask task = new ImageFetchTask(this, pendingRequests, fetchCallback);
        downloadTask = task.execute();
    }

    private void queueImageRequests(ManifestContent content)
    {
        ServerManager state = ServerManager.getInstance();
        ExportOptions exportOptions = state.getConnectionCallback();
        String documentId = content.id;
        // The total stays Integer.MAX_VALUE while jobs are added, so a job of this document
        // finished by an already running fetcher cannot complete it before the real total is set.
        totalCounts.put(documentId, Integer.MAX_VALUE);
        completedCounts.put(documentId, 0);
        int requests = 0;
        for (Page page: content.contents.pages) {
            for (Artboard artboard: page.artboards) {
                List<String> files = DownloadStore.getArtboardFiles(artboard);
                for (String imageName: files) {
                    requests += 1;
                    ImageRequest imageRequest = ImageRequest.of(imageName);
                    DownloadImageRequest request = DownloadImageRequest.create(artboard, imageRequest, exportOptions, documentId.hashCode());
                    pendingRequests.add(new DownloadJob(documentId, page, artboard, request));
                }
            }
        }
        totalCounts.put(documentId, requests);
        // Example: a document without artboard images gets total 0; the posted call raises the
        // count to 1, which is at least 0, so it completes and is removed at once.
        if (requests == 0) {
            // nothing to fetch: the download is already complete
            new Handler(getMainLooper()).post(() -> onDownloadJobComplete(documentId));
        }
    }

    private void ensureFetcherRunning()
    {
        // Running means started and not FINISHED; a running task also takes jobs just added to the
        // shared queue.
        boolean taskRunning = !(downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED);
        if (taskRunning) {
            return;
        }
        // Posted to the main looper: AsyncTask must be executed on the main thread, and
        // ImageFetchTask binds its Handler to the thread that builds it.
        new Handler(getMainLooper()).post(() -> startFetching());
    }

    public void addListener(DownloadListener listener)
    {
        // Allows duplicates, so a listener added twice gets each callback twice;
        // addDownloadListener adds only if absent.
        listeners.add(listener);
    }

    public void addDownloadListener(DownloadListener listener)
    {
        listeners.addIfAbsent(listener);
    }

    public void removeDownloadListener(DownloadListener listener)
    {
        listeners.remove(listener);
    }

    public void cancelDocument(String documentId)
    {
        Queue<DownloadJob> queue = new LinkedList<>();
        // Only other documents' jobs go back; images already in flight still finish, but their
        // callbacks find no counts and are dropped.
        while (!pendingRequests.isEmpty()) {
            DownloadJob job = pendingRequests.poll();
            if (!Objects.equals(job.documentId, documentId)) {
                queue.add(job);
            }
        }
        pendingRequests.addAll(queue);
        removeDocument(documentId);
    }

    public float getProgress(String documentId)
    {
        Integer completed = completedCounts.get(documentId);
        Integer requests = totalCounts.get(documentId);
        // Untracked documents report 0; while jobs are being queued the total is
        // Integer.MAX_VALUE, so progress reads almost 0.
        if (completed == null || requests == null) {
            return 0.0f;
        }
        return (float)completed / (float)requests;
    }

    public boolean isDownloading(String documentId)
    {
        return activeDocumentIds.contains(documentId);
    }

    public class LocalBinder extends Binder
    {
        /**
         * For in-process binding: clients call methods on the service object itself.
         */
        public ArtboardDownloadService getService()
        {
            return ArtboardDownloadService.this;
        }
    }
}
