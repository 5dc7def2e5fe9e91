/*
 * Passes artboard file listings and image file lookups straight to DownloadStore, adding no logic
 * of its own.
 */
package com.zalbemex.crystal;

import android.content.Context;

import com.zalbemex.crystal.models.Artboard;

import java.io.File;
import java.util.List;

/**
 * ExportTally's name for the download store's file lookups.
 */
public class FileUtils {
    public static List<String> getArtboardFiles(Artboard artboard) {
        return DownloadStore.getArtboardFiles(artboard);
    }

    /**
     * Finds an image by its download's name and its file name, both passed through as given.
     */
    public static File getImageFile(Context context, String downloadName, String imageFileName) {
        return DownloadStore.getImageFile(context, downloadName, imageFileName);
    }
}
