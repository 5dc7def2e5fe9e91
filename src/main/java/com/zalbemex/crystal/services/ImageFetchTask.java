/*
 * Drains the shared job queue on a background thread, starting each download through the
 * connection ServerManager holds and keeping only about ten in flight. On success the image is
 * moved into DownloadStore on a pool thread and the callback is posted through the handler, bound
 * to the thread that built the task. A failure calls the callback directly from the downloader's
 * callback. The task ends once it finds the queue empty.
 */
package com.zalbemex.crystal.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zalbemex.crystal.DownloadStore;
import com.zalbemex.crystal.ModelInterfaces.ImageCallback;
import com.zalbemex.crystal.ModelInterfaces.ImageDownloader;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.analytics.ServerManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class ImageFetchTask extends AsyncTask<Void, Integer, Void>
{
    /**
     * Held weakly, so a running task does not keep the service's context alive.
     */
    private final WeakReference<Context> contextRef;

    private final ImageDownloader loader;
    private final FetchCallback callback;

    /**
     * Keys of downloads started but not yet finished; synchronized because this loop adds to it
     * while download callbacks on other threads remove from it.
     */
    private List<String> pendingNames = Collections.synchronizedList(new ArrayList<>());

    private Queue<DownloadJob> queue;

    private final Handler handler;

    public interface FetchCallback
    {
        void onImageDownloaded(DownloadJob job);
        void onImageFailed(String documentId);
    }

    public ImageFetchTask(Context context, Queue<DownloadJob> queue, FetchCallback callback)
    {
        this.contextRef = new WeakReference<>(context);
        this.queue = queue;
        this.callback = callback;
        ServerManager state = ServerManager.getInstance();
        loader = state.getConnection();
        // Uses the constructing thread's looper; ArtboardDownloadService builds the task on the
        // main thread.
        handler = new Handler();
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        while (!queue.isEmpty()) {
            DownloadJob job = queue.poll();
            if (job == null) {
                // the queue was emptied meanwhile (a download cancelled on another thread)
                continue;
            }
            String fileName = job.request.getKey();
            pendingNames.add(fileName);

            loader.download(job.request, new ImageCallback()
            {
                @Override
                public void onSuccess(String key, String path)
                {
                    ThreadPools.getDefaultPool().execute(() -> saveImage(fileName, job, path));
                }

                private void saveImage(String fileName, DownloadJob job, String tmpFilePath)
                {
                    pendingNames.remove(fileName);
                    String documentId = job.documentId;
                    String imageFileName = job.request.getFileName();
                    // The temporary file becomes the document's stored image before the callback
                    // runs, so listeners only hear about images already saved.
                    DownloadStore.moveImage(contextRef.get(), documentId, imageFileName, tmpFilePath);

                    handler.post(() -> notifyDownloaded(job));
                }

                private void notifyDownloaded(final DownloadJob job)
                {
                    callback.onImageDownloaded(job);
                }

                @Override
                public void onFailure(String key)
                {
                    callback.onImageFailed(job.documentId);
                    pendingNames.remove(fileName);
                }
            });

            // throttle the number of downloads in flight
            final int MAX_PENDING = 10;
            // The check follows the add, so up to 11 downloads run at once: with 11 pending the
            // loop sleeps in 100 ms steps until one finishes, then polls the next job.
            while (pendingNames.size() > MAX_PENDING) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
