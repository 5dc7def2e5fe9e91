/*
 * Counts how many image files an export of a manifest needs and how many of them are not on disk.
 * count walks every page, artboard and artboard file name, builds the image request the export
 * options imply, and checks for that file under the content id.
 */
package com.zalbemex.crystal;

import com.zalbemex.crystal.ExportOptions;
import com.zalbemex.crystal.ImageRequest;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.Page;

import java.io.File;

public class ExportTally {
    public int total;
    public int missing;

    public ExportTally(int total, int missing) {
        this.missing = missing;
        this.total = total;
    }

    public static ExportTally count(ManifestContent content, ExportOptions options) {
        int total = 0;
        int missing = 0;

        for (Page page : content.contents.pages) {
            for (Artboard artboard : page.artboards) {
                for (String fileName : FileUtils.getArtboardFiles(artboard)) {
                    total += 1;
                    // The checked name comes from the request rather than the raw file name, so
                    // the export options can change which cached file is looked up.
                    ImageRequest imageRequest = ImageRequest.create(artboard, ImageRequest.fromFileName(fileName), options);
                    File file = FileUtils.getImageFile(App.getInstance(),
                            content.id,
                            imageRequest.getFileName());
                    // A null file counts as missing, the same as a file that does not exist.
                    if (file == null || !file.exists()) {
                        missing += 1;
                    }
                }
            }
        }

        return new ExportTally(total, missing);
    }

    public boolean hasMissing() {
        return missing > 0;
    }
}
