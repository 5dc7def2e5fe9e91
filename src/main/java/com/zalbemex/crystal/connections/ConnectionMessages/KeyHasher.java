/*
 * Turns an image kind, identifier and scale into the decimal string of their combined
 * Objects.hash, which may carry a minus sign.
 */
package com.zalbemex.crystal.connections.ConnectionMessages;

import com.zalbemex.crystal.ModelInterfaces.ImageRequest;

import java.util.Objects;

public class KeyHasher {
    @Deprecated
    public static String legacyKey(ImageRequest.ImageKind kind, String identifier, float scale) {
        return String.valueOf(Objects.hash(
                kind,
                identifier,
                scale
        ));
    }

    public static String key(ImageRequest.ImageKind kind, String identifier, float scale) {
        return String.valueOf(Objects.hash(
                kind.ordinal(),
                identifier,
                scale
        ));
    }
}
