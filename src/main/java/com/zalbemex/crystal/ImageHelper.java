/*
 * Static helpers for the app's image files and bitmaps. Most storage-path methods start from
 * getStorageDir, the first directory from getExternalFilesDirs(null), and return null or false
 * when it is unavailable, while exportAsPng copies into a shared Pictures/crystal folder. Bitmap
 * work decodes at a power-of-two sample size, finds transparent row bands by sampling every
 * twentieth row, and cuts a bitmap in two at the band nearest its middle. Stream writes go to a
 * random temp file in the storage root and are renamed onto the target only after the whole copy
 * finishes.
 */
package com.zalbemex.crystal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.LocalServer;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class ImageHelper {
    /**
     * Doubles the sample size while both half-dimensions, divided by it, still reach the request,
     * so the decoded image stays at least the requested size. For 4000x3000 bounds and a 1000x1000
     * request: at 1, 1500 and 2000 both reach 1000, so it becomes 2; at 2, 750 falls short and 2
     * is returned. Images already within the request return 1. Expects outWidth and outHeight
     * filled by a bounds-only decode.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options,
            int reqWidth, int reqHeight
    ) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Download-folder files and the disk caches are cleared on the calling thread, while Glide's
     * memory cache is cleared through the handler, as Glide requires clearMemory on the main
     * thread and clearDiskCache off it.
     */
    public static void clearAllCaches(Handler handler) {
        ThreadGuard.assertNotMainThread();
        clearDownloadDir(App.getInstance());
        ArtboardPreviewCache.clearCache();
        Glide.get(App.getInstance()).clearDiskCache();
        handler.post(() -> Glide.get(App.getInstance()).clearMemory());
    }

    /**
     * Copies in 1 KB chunks until read returns -1; dst is created or truncated, and both streams
     * are closed by the nested try blocks even on failure.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    // try and export a png to pictures dir
    public static File exportAsPng(File tmpDownloadDir) {
        // The PNG name is the source file's name plus .png, so a source named abc becomes
        // Pictures/crystal/abc.png; bytes are copied unchanged and an existing file of that name
        // is overwritten. Returns null when shared storage is not mounted, the folder is missing
        // or the copy fails.
        if (!isExternalStorageMounted()) {
            return null;
        }

        File externalDir = getPicturesDir();
        final String destFileName = tmpDownloadDir.getName() + ".png";

        if (externalDir != null && externalDir.exists()) {
            File newPng = new File(externalDir, destFileName);
            try {
                copyFile(tmpDownloadDir, newPng);
                return newPng;
            } catch (IOException e) {
                Timber.w(e, "couldn't copy file to external png");
            }
        }

       return null;
    }

    /**
     * Copies rowCount full-width rows starting at startRow into a new ARGB_8888 bitmap; a count of
     * zero or less yields null, which is how splitByEmptyRows gets a null top piece when its cut
     * starts at row 0.
     */
    private static Bitmap cropRows(Bitmap src, int startRow, int rowCount) {

        int imageHeight = rowCount;
        if (imageHeight <= 0) return null;

        int imageWidth = src.getWidth();

        Bitmap resImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resImage);

        canvas.drawBitmap(src, new Rect(0, startRow, imageWidth, startRow + imageHeight), new Rect(0, 0, imageWidth, imageHeight), new Paint());

        canvas.setBitmap(null);

        return resImage;
    }

    public static Bitmap loadBitmap(String path) {
        ThreadGuard.assertNotMainThread();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadScaledBitmap(String path, int reqWidth, int reqHeight) {
        ThreadGuard.assertNotMainThread();

        // read the bounds first, then decode sampled down to the requested size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A 4000x3000 file with a 1000x1000 request decodes at inSampleSize 2, giving 2000x1500.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Deletes only plain files directly in the storage root, leaving download subfolders. Keeps
     * going after a failed delete but then returns false, and returns true when there is no root.
     */
    public static boolean clearDownloadDir(Context context) {
        boolean ret = true;

        File dir = getStorageDir(context);
        if (dir == null)
            return ret;

        File[] files = dir.listFiles();
        if (files != null) {
            for (File f: files) {
                if (!f.isDirectory()) {
                    ret &= f.delete();
                }
            }
        }

        return ret;
    }

    public static void deleteArtboardImages(Context context, Artboard artboard,
            ExportOptions ops) {
        // Copied because getArtboardFiles may return and extend the artboard's own list.
        final List<String> fileNames = new ArrayList<>(DownloadStore.getArtboardFiles(artboard));
        for (String fileName: fileNames) {
            final ImageRequest i = ImageRequest.create(
                    artboard,
                    ImageRequest.variantFromFileName(fileName),
                    ops);
            // Each file variant maps, through ImageRequest, to a file name directly under the
            // storage root; that file is deleted and its preview-cache entry dropped by absolute
            // path, ignoring the delete result.
            File f = getStorageFile(context, i.getFileName());
            if (f != null && f.exists()) {
                f.delete();
                ArtboardPreviewCache.removeBitmap(f.getAbsolutePath());
            }
        }
    }

    /**
     * Samples one row every rowStep rows and sets entry y / rowStep to 1 when any pixel in that
     * row has non-zero alpha; rows between samples are never read. The length is ceil(h /
     * rowStep): height 45 with step 20 gives 3 entries, for rows 0, 20 and 40.
     */
    private static int[] getOpaqueRows(Bitmap src, int rowStep) {
        ThreadGuard.assertNotMainThread();
        int w = src.getWidth();
        int h = src.getHeight();
        final Bitmap alpha = src.extractAlpha();

        int[] pixels = new int[w];
        int[] opaqueRows = new int[(int) Math.ceil((float)h / rowStep)];

        for (int y = 0; y < h; y += rowStep) {
            alpha.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // getPixels on the alpha-only bitmap puts alpha in the top byte, so shifting by 24
                // and masking isolates it.
                if ((pixels[x] >> 24 & 0xFF) > 0) {
                    opaqueRows[y / rowStep] = 1;
                    break;
                }
            }
        }
        return opaqueRows;
    }

    /**
     * Local servers get the document icon; others match a case-insensitive substring of the name
     * in the order macbook, imac, usb, falling back to the mac_pro_standard icons, so a name
     * containing both macbook and usb gets the macbook icon. A null server returns 0.
     */
    public static int getServerIcon(BaseServer server, boolean inverted) {
        if (server == null) return 0;
        String fullName = server.name;
        String shortName = fullName;

        if (server instanceof LocalServer) {
            return R.drawable.document_standard;
        } else if (shortName.toLowerCase().contains("macbook")) {
            return inverted ? R.drawable.macbook_standard_inverted : R.drawable.macbook_standard;
        } else if (shortName.toLowerCase().contains("imac")) {
            return inverted ? R.drawable.imac_standard_inverted : R.drawable.imac_standard;
        } else if (shortName.toLowerCase().contains("usb")) {
            return inverted ? R.drawable.usb_standard_inverted : R.drawable.usb_standard;
        } else {
            return inverted ? R.drawable.mac_pro_standard_inverted : R.drawable.mac_pro_standard;
        }
    }

    public static Point getScreenSize() {
        final WindowManager wm = (WindowManager) App.getInstance()
                .getSystemService(Context.WINDOW_SERVICE);

        final Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Cuts the bitmap at the transparent band nearest its middle and returns {top, bottom}, or
     * {bitmap, null} when every sampled row has opaque pixels. Height 100 gives 5 bands, say
     * [1,1,0,0,1]; the search starts at index round(2.5) = 3, which is empty, and widens to bands
     * 2 and 3, so cuts fall at rows 40 and 60 and the pieces are rows 0-39 and 60-99.
     */
    public static Bitmap[] splitByEmptyRows(Bitmap bitmap) {
        ThreadGuard.assertNotMainThread();
        if (bitmap == null) return null;

        final int ROW_STEP = 20;

        // 1 for each ROW_STEP band that has a non-transparent pixel, indexed by row / ROW_STEP
        int[] opaqueRows = getOpaqueRows(bitmap, ROW_STEP);

        int centerRowIndex = Math.round(opaqueRows.length / 2.0f);
        int emptyRow = -1;

        // Each step tests the band i above the center before the one i below, so at equal distance
        // the upper band wins; at i = 0 both indices are the center.
        for (int i = 0; i < opaqueRows.length; i++) {
            int topIdx = centerRowIndex - i;
            int botIdx = centerRowIndex + i;
            if (topIdx >= 0 && topIdx < opaqueRows.length && opaqueRows[topIdx] == 0) {
                emptyRow = topIdx;
                break;
            } else if (botIdx < opaqueRows.length && opaqueRows[botIdx] == 0) {
                emptyRow = botIdx;
                break;
            }
        }

        if (emptyRow < 0) {
            // no empty rows
            return new Bitmap[] { bitmap, null };
        }

        // emptyRow is in units of ROW_STEP; scan outwards to find the whole empty band
        int emptyRowStart = emptyRow;
        for (int row = emptyRow; row >= 0; row--) {
            if (opaqueRows[row] > 0) {
                emptyRowStart = row + 1;
                break;
            }
            emptyRowStart = row;
        }

        int emptyRowEnd = emptyRow;
        for (int row = emptyRow; row < opaqueRows.length; row++) {
            if (opaqueRows[row] > 0) {
                emptyRowEnd = row - 1;
                break;
            }
            emptyRowEnd = row;
        }

        // Band indices become pixel rows by multiplying by ROW_STEP, so cuts fall only on sampled
        // rows and pieces can keep some transparent rows next to the cut; a band reaching index 0
        // makes the top piece null.
        emptyRowStart = emptyRowStart * ROW_STEP;
        emptyRowEnd = emptyRowEnd * ROW_STEP;
        int sh = bitmap.getHeight();

        return new Bitmap[] {
                cropRows(bitmap, 0, emptyRowStart),
                cropRows(bitmap, emptyRowEnd, sh - emptyRowEnd),
        };
    }

    public static int getServerImage(BaseServer server, boolean inverted) {
        if (server != null)
            return server.getImageResource(inverted);
        else
            return inverted ? R.drawable.mac_pro_standard_inverted : R.drawable.mac_pro_standard;
    }

    public static boolean needsUserApproval(BaseServer server) {
        if (server != null)
            return server.requiresUserApproval();
        else
            return true;
    }

    /**
     * Android may return a null entry for storage that is not currently available, hence the
     * check; the directory is created if missing and null is returned when that fails.
     */
    public static File getStorageDir(Context context) {
        File storageDir = context.getExternalFilesDirs(null)[0];

        if (storageDir == null) {
            return null;
        }

        if (!storageDir.exists()) {
            if (!storageDir.mkdirs())
                return null;
        }

        return storageDir;
    }

    public static File getStorageFile(Context context, String fileName) {
        final File storageDir = getStorageDir(context);

        if (storageDir == null) {
            return null;
        }

        return new File(storageDir.getPath() + File.separator + fileName);
    }

    /**
     * Names the file with 20 random lowercase letters in the storage root; it is not created here,
     * and the sink that opens it creates it.
     */
    private static File createTempFile(Context context) {
        final File storageDir = getStorageDir(context);

        if (storageDir == null) {
            return null;
        }

        final char[] legend = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        final StringBuilder sb = new StringBuilder();
        final Random rng = new Random();
        final int fnLen = 20;
        for (int i = 0; i < fnLen; i++) {
            sb.append(legend[rng.nextInt(legend.length)]);
        }
        final String fileName = sb.toString();
        return new File(storageDir.getPath() + File.separator + fileName);
    }

    /**
     * Returns Pictures/crystal on shared storage even when mkdirs fails, only logging it, so
     * callers check exists, as exportAsPng does.
     */
    public static File getPicturesDir() {
        File file = new File(
                Environment.
                        getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), "crystal");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Timber.e("Directory not created");
            }
        }
        return file;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // writes to a temp file first, then renames it into place
    public static void writeFileAtomically(Context context, File outputFile, InputStream inputStream) throws IOException {

        // The temp file lives in the storage root, and the output takes its name only after all
        // bytes are written and the sink is closed. A copy failure deletes the temp file and
        // rethrows; an unavailable root returns without writing or throwing.
        final File temp = createTempFile(context);
        if (temp == null) {
            return;
        }

        final BufferedSink sink = Okio.buffer(Okio.sink(temp));
        final Source source = Okio.source(inputStream);

        try {
            sink.writeAll(source);
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            sink.close();
        }

        temp.renameTo(outputFile);
    }

    public static void writeFileAtomicallyBuffered(Context context, File outputFile, InputStream inputStream, int bytesToBuffer) throws IOException {

        final File temp = createTempFile(context);
        if (temp == null) {
            return;
        }

        final BufferedSink sink = Okio.buffer(Okio.sink(temp));
        final Source source = Okio.source(inputStream);

        try {
            // Okio's write(source, byteCount) copies exactly bytesToBuffer bytes and throws
            // EOFException if the stream ends sooner, which takes the delete-and-rethrow path;
            // bytes after that count stay unread.
            sink.write(source, bytesToBuffer);
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            sink.close();
        }

        temp.renameTo(outputFile);
    }
}
