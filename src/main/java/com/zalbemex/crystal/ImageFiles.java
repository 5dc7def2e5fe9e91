package com.zalbemex.crystal;

import android.content.Context;

import java.io.File;

/**
 * Where images that arrive over USB are stored: the same file {@link ImageHelper#getStorageFile}
 * gives for the image's id, which is where UsbConnection2 writes them.
 */
public class ImageFiles {

    /**
     * This must give the same path UsbConnection2 writes to, or USB images are never found.
     */
    public static File getImageFile(Context context, String imageId) {
        return ImageHelper.getStorageFile(context, imageId);
    }
}
