package com.zalbemex.crystal;

import com.zalbemex.crystal.models.Artboard;

/**
 * ModelInterfaces.ImageRequest under its other name: every request is made as this class, so a request passes
 * under either name.
 */
public class ImageRequest extends ModelInterfaces.ImageRequest {

    /**
     * The kind, key and scale follow fill's rules, including its fallback key when options or
     * artboard is null.
     */
    public static ImageRequest create(Artboard artboard, ImageKind kind, ExportOptions options) {
        ImageRequest request = new ImageRequest();
        request.fill(artboard, kind, options);
        return request;
    }

    /**
     * Only the kind is set. The key and artboardId stay null and scale stays 1, so the result
     * carries just a kind.
     */
    public static ImageRequest of(String file) {
        ImageRequest request = new ImageRequest();
        request.kind = parseKind(file);
        return request;
    }
}
