package com.zalbemex.crystal;

import com.zalbemex.crystal.models.Artboard;

/**
 * How a connection names and scales exported artboard images (the key providers in
 * connections/ConnectionMessages). ModelInterfaces.ExportOptions is this type under its other name.
 */
public interface ExportOptions {
    /**
     * The key becomes the request's id, cache key and stored file name, so it must differ for each
     * kind, identifier and scale.
     */
    String key(ModelInterfaces.ImageRequest.ImageKind kind, String identifier, float scale);

    /**
     * Called before key(), whose scale argument is this result.
     */
    float scale(Artboard artboard);
}
