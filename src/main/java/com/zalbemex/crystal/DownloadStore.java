/*
 * Keeps each download in its own folder under the first directory from getExternalFilesDirs(null),
 * named by the download name and holding metadata.json, an older manifest.json, or an images
 * subfolder. Path helpers build file paths from that root and return null when it cannot be
 * obtained or created, and the public methods turn that null into false, null or an empty list.
 * Reads go through Gson, and both loadMetadata and loadAllMetadata prefer metadata.json, falling
 * back to a manifest.json converted with DownloadMetadata.fromLegacyManifest. writeMetadata writes
 * only metadata.json, converting a ManifestContent first.
 */
package com.zalbemex.crystal;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.DownloadMetadata;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.LocalServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class DownloadStore {
    /**
     * Deletes depth-first and removes parentDir last, since File.delete fails on a directory that
     * still has entries. Returns false at the first child that cannot be removed, leaving later
     * entries in place, and returns false without deleting anything when parentDir is not a
     * directory.
     */
    private static boolean deleteRecursively(File parentDir) {
        if (!parentDir.isDirectory()) {
            return false;
        }

        for (File f: parentDir.listFiles()) {
            if (f.isDirectory()) {
                if (!deleteRecursively(f)) {
                    return false;
                }
            }
            if (f.isFile()) {
                if (!f.delete()) {
                    return false;
                }
            }
        }
        return parentDir.delete();
    }

    /**
     * getDownloadDir creates the folder when it is missing, so for an unknown name an empty folder
     * is made and then deleted, and the result is true; false comes only from a null directory or
     * a failed delete.
     */
    public static boolean deleteDownload(Context context, String downloadName) {
        File dir = getDownloadDir(context, downloadName);
        if (dir == null || !dir.exists()) {
            return false;
        }

        return deleteRecursively(dir);
    }

    /**
     * The counter advances for every server, local or not, so the result is a position in the
     * iterable's own order: [remote, local with manifest id "a"] and "a" give 1. Only LocalServer
     * entries with a non-null manifest are compared, via Objects.equals, and -1 means no match.
     */
    public static int indexOfServerManifest(String manifestId, Iterable<BaseServer> servers) {
        int i = 0;
        for (BaseServer server: servers) {
            if (server instanceof LocalServer) {
                ManifestContent m = ((LocalServer) server).metadata.manifest;
                if (m != null && Objects.equals(m.id, manifestId)) {
                    return i;
                }
            }
            ++i;
        }
        return -1;
    }

    /**
     * When artboard.files is set, that same list is returned and "full" is appended to it in
     * place, so the artboard's own field changes; deleteArtboardImages copies the result before
     * looping over it.
     */
    public static List<String> getArtboardFiles(Artboard artboard) {
        List<String> ret = artboard.files;
        if (ret == null) {
            // artboards with no files property only have a full version
            ret = new ArrayList<>();
        }

        if (!ret.contains ("full")) {
            // artboards always have a full version
            ret.add("full");
        }

        return ret;
    }

    /**
     * Creates the root and the named subfolder as needed, so a non-null result is an existing
     * directory; null means mkdirs failed at either level.
     */
    public static File getDownloadDir(Context context, String downloadName) {
        final File mediaStorageDir = context.getExternalFilesDirs(null)[0];

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        final File ret = new File(mediaStorageDir, downloadName);
        if (!ret.exists()) {
            if (!ret.mkdirs()) {
                return null;
            }
        }
        return ret;
    }

    /**
     * Yields <root>/<downloadName>/images/<imageFileName> without creating any folder; moveImage
     * makes the parent before renaming into it.
     */
    public static File getImageFile(Context context, String downloadName, String imageFileName) {
        final File storageDir = ImageHelper.getStorageDir(context);

        if (storageDir == null) return null;

        return new File(
                storageDir.getPath() + File.separator + downloadName +
                        File.separator + "images" + File.separator + imageFileName);
    }

    /**
     * Builds <root>/<downloadName>/<fileName>.json, so "metadata" maps to metadata.json; nothing
     * is created on disk.
     */
    private static File getJsonFile(final Context context, final String downloadName, final String fileName) {
        final File mediaStorageDir = ImageHelper.getStorageDir(context);

        if (mediaStorageDir == null){
            return null;
        }

        Timber.d("mediaStorageDir: " +mediaStorageDir.getAbsolutePath());

        return new File( mediaStorageDir.getPath() + File.separator + downloadName +
                File.separator + fileName + ".json");
    }

    @Deprecated
    private static File getLegacyManifestFile(final Context context, final String downloadName) {
        return getJsonFile(context, downloadName, "manifest");
    }

    private static File getMetadataFile(final Context context, final String downloadName) {
        return getJsonFile(context, downloadName, "metadata");
    }

    /**
     * Each subdirectory of the storage root counts as one download. A folder with metadata.json
     * uses only that file and adds nothing if it cannot be parsed; manifest.json is read only when
     * metadata.json is absent. Plain files and folders with neither file add nothing, and the
     * order follows listFiles, which is unspecified.
     */
    public static List<DownloadMetadata> loadAllMetadata(final Context context) {
        final List<DownloadMetadata> ret = new ArrayList<>();

        final File mediaStorageDir = ImageHelper.getStorageDir(context);

        if (mediaStorageDir == null){
            return ret;
        }

        Timber.d(String.format("mediaStorageDir:: exists: %s, isDirectory: %s",
                mediaStorageDir.exists(), mediaStorageDir.isDirectory()));

        // listFiles returns null when the root cannot be listed, which leaves the result empty.
        final File[] downloadDirs = mediaStorageDir.listFiles();
        if (downloadDirs != null) {
            for (File downloadDir : downloadDirs) {
                if (downloadDir.isDirectory()) {
                    final File metadataFile = new File(downloadDir, "metadata.json");
                    final File manifestFile = new File(downloadDir, "manifest.json");

                    if (metadataFile.exists()) {
                        final DownloadMetadata downloadMetadata = readMetadata(metadataFile);
                        if (downloadMetadata != null) {
                            ret.add(downloadMetadata);
                        }
                    } else if (manifestFile.exists()) {
                        // older downloads only have a manifest
                        final ManifestContent manifest = readManifest(manifestFile);
                        final DownloadMetadata legacyMetadata = DownloadMetadata.fromLegacyManifest(manifest);
                        ret.add(legacyMetadata);
                    }
                }
            }
        }

        return ret;
    }

    @Deprecated
    public static boolean hasLegacyManifest(final Context context, final String downloadName) {
        final File manifestFile = getLegacyManifestFile(context, downloadName);
        return manifestFile != null && manifestFile.exists();

    }

    /**
     * && binds tighter than ||, so this is true when metadata.json exists or a legacy
     * manifest.json exists; neither file is parsed here.
     */
    public static boolean hasMetadata(final Context context, final String downloadName) {
        final File manifestFile = getMetadataFile(context, downloadName);

        return manifestFile != null && manifestFile.exists()
                || hasLegacyManifest(context, downloadName);
    }

    /**
     * renameTo moves rather than copies, so srcPath is gone after success, and it can fail when
     * source and destination sit on different filesystems.
     */
    public static boolean moveImage(final Context context, final String downloadName, final String imageFileName,
            final String srcPath) {
        final File src = new File(srcPath);

        if (!src.exists()) {
            return false;
        }

        final File dst = getImageFile(context, downloadName, imageFileName);

        // mkdirs returns false when the folder already exists, so the exists check keeps an
        // existing images folder from counting as a failure.
        if (dst != null && (dst.getParentFile().mkdirs() || dst.getParentFile().exists())) {
            return src.renameTo(dst);
        } else {
            return false;
        }
    }

    /**
     * Returns null for a null or missing file, an I/O error or JSON that Gson cannot parse; errors
     * are logged, not thrown.
     */
    public static ManifestContent readManifest(final File manifestFile) {
        if (manifestFile == null || !manifestFile.exists()) {
            return null;
        }

        try (FileReader reader = new FileReader(manifestFile)) {
            final Type mctype = new TypeToken<ManifestContent>() {}.getType();
            final Gson gson = new Gson();
            return gson.fromJson(new JsonReader(
                    reader), mctype);
        } catch (IOException e) {
            Timber.e("File read failed: " + e.toString());
        } catch (JsonParseException e) {
            Timber.e(e, "File read failed: " + e.toString());
        }
        return null;
    }

    /**
     * If metadata.json exists but fails to parse, null is returned without trying manifest.json;
     * the legacy file is read only when metadata.json is absent.
     */
    public static DownloadMetadata loadMetadata(final Context context, final String downloadName) {
        File metadataFile = getMetadataFile(context, downloadName);
        if (metadataFile != null && metadataFile.exists()) {
            return readMetadata(metadataFile);
        } else {
            final ManifestContent manifest = readManifest(getLegacyManifestFile(context, downloadName));
            if (manifest != null) {
                return DownloadMetadata.fromLegacyManifest(manifest);
            }
        }
        return null;
    }

    private static DownloadMetadata readMetadata(final File metadataFile) {
        if (metadataFile == null || !metadataFile.exists()) {
            return null;
        }

        try (FileReader reader = new FileReader(metadataFile)) {
            final Type mctype = new TypeToken<DownloadMetadata>() {}.getType();
            final Gson gson = new Gson();
            return gson.fromJson(new JsonReader(
                    reader), mctype);
        } catch (IOException e) {
            Timber.e("File read failed: " + e.toString());
        } catch (JsonParseException e) {
            Timber.e(e, "File read failed: " + e.toString());
        }
        return null;
    }

    /**
     * The manifest is converted with DownloadMetadata.fromManifest and written as metadata.json
     * over any existing content; manifestFile holds that metadata path. True is returned only
     * after the writer is flushed and closed, and the first toJson call serializes once more just
     * for the debug log.
     */
    public static boolean writeMetadata(final Context context,
            final String downloadName, final ManifestContent manifest) {
        final File manifestFile = getMetadataFile(context, downloadName);

        if (manifestFile != null &&
                (manifestFile.getParentFile().exists() || manifestFile.getParentFile().mkdirs())) {
            try {
                final Gson gson = new Gson();
                final DownloadMetadata metadata = DownloadMetadata.fromManifest(manifest);
                Timber.d("writing: " + gson.toJson(metadata));
                final FileWriter fileWriter = new FileWriter(manifestFile);
                gson.toJson(metadata, fileWriter);
                fileWriter.flush();
                fileWriter.close();
                return true;
            } catch (IOException e) {
                Timber.e("File write failed: " + e.toString());
            } catch (JsonParseException e) {
                Timber.e(e, "File read failed: " + e.toString());
            }
        }
        return false;
    }
}
