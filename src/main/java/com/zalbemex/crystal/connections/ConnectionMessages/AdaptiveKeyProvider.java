/*
 * Picks how image keys and render scales are computed from the app version a file was downloaded
 * with. Both choices are fixed once in the constructor, so every later key() and scale() call for
 * that file agrees. Keys come from KeyHasher and scales from ScreenScale.
 */
package com.zalbemex.crystal.connections.ConnectionMessages;

import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.DownloadMetadata;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;

/**
 * Appropriate key provider for the file version
 */
public class AdaptiveKeyProvider implements ExportOptions {
    private final ScaleMode scaleMode;
    private final HashMode hashMode;

    /**
     * Version 43 and above scales by width, and 53 and above hashes by ordinal. For example,
     * version 1 from fromLegacyManifest gives FixedDensity with HashAll, while 75 from
     * fromManifest gives Width with OrdinalHash.
     */
    public AdaptiveKeyProvider(DownloadMetadata metadata) {
        if (metadata.appVersion >= 43) {
            scaleMode = ScaleMode.Width;
        } else {
            scaleMode = ScaleMode.FixedDensity;
        }
        if (metadata.appVersion >= 53) {
            hashMode = HashMode.OrdinalHash;
        } else {
            hashMode = HashMode.HashAll;
        }
    }

    @Override
    public String key(ImageRequest.ImageKind kind, String identifier, float scale) {
        if (hashMode == HashMode.HashAll) {
            return KeyHasher.legacyKey(kind, identifier, scale);
        }
        return KeyHasher.key(kind, identifier, scale);
    }

    @Override
    public float scale(Artboard artboard) {
        if (scaleMode == ScaleMode.FixedDensity) {
            return ScreenScale.density();
        }
        return ScreenScale.scaleForWidth(artboard.width);
    }

    enum ScaleMode {
        FixedDensity,
        Width
    }

    enum HashMode {
        HashAll,
        OrdinalHash
    }
}
