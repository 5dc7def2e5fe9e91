/*
 * Requests each scaled image of one artboard from ServerManager's current connection, on a pool
 * thread so the caller never waits. One ImageRequest is built for each normalized file of the
 * artboard, using the connection's export options. In the skip-stored mode it drops requests whose
 * storage file already exists. Results only reach a logging callback; the images themselves end up
 * in storage.
 */
package com.zalbemex.crystal.tasks;

import com.zalbemex.crystal.App;
import com.zalbemex.crystal.ArtboardUtils;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageCallback;
import com.zalbemex.crystal.ModelInterfaces.ImageDownloader;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.Artboard;

import java.io.File;

import timber.log.Timber;

/**
 * Loads an artboard's images (the scaled ones the artboard screen shows) in the background through the
 * open connection, into the image storage where the artboard screen finds them.
 */
public class ArtboardLoadTask {

    private final Artboard artboard;
    /**
     * True for precaching: requests whose image is already in storage are skipped instead of being
     * fetched again.
     */
    private final boolean skipStored;

    public ArtboardLoadTask(Artboard artboard) {
        this(artboard, false);
    }

    /**
     * Package-private, so only code in this package can ask for skip-stored loading; the public
     * constructor always loads every file.
     */
    ArtboardLoadTask(Artboard artboard, boolean skipStored) {
        this.artboard = artboard;
        this.skipStored = skipStored;
    }

    /**
     * A null artboard does nothing; otherwise load runs later on the default pool, not on the
     * caller's thread.
     */
    public void execute() {
        if (artboard == null) {
            return;
        }
        ThreadPools.getDefaultPool().execute(this::load);
    }

    private void load() {
        ServerManager serverManager = ServerManager.getInstance();
        ImageDownloader connection = serverManager.getConnection();
        ExportOptions options = serverManager.getConnectionCallback();
        // With no open connection nothing is requested; the task ends with a log line and is not
        // retried.
        if (connection == null) {
            Timber.d("no connection to load artboard " + artboard.id);
            return;
        }

        // Each normalized file becomes one request; the file name tells parseKind which kind of
        // image to ask for.
        for (String file : ArtboardUtils.getNormalizedFiles(artboard)) {
            ImageRequest request = ImageRequest.create(artboard, ImageRequest.parseKind(file), options);
            // Scaled requests have their own cache key, so this check and the artboard screen both
            // look for the scaled image.
            request.setScaled(true);

            if (skipStored) {
                File stored = ImageHelper.getStorageFile(App.getInstance(), request.getCacheKey());
                // Skips the request both when the file already exists and when no storage file can
                // be determined for the key.
                if (stored == null || stored.exists()) {
                    continue;
                }
            }
            // Each request gets its own callback, which carries the artboard id only so the log
            // can name the artboard.
            connection.requestImage(request, new LoadCallback(artboard.id));
        }
    }

    /** Only logs: whoever shows the artboard finds the image in storage. */
    static class LoadCallback implements ImageCallback {
        private final String artboardId;

        LoadCallback(String artboardId) {
            this.artboardId = artboardId;
        }

        public void onImageLoaded(String id, String path) {
            Timber.d("loaded image of artboard " + artboardId + ": " + path);
        }

        public void onImageFailed(String id) {
            Timber.w("couldn't load image of artboard " + artboardId);
        }
    }
}
