/*
 * Key provider whose scale ignores the artboard and is always 2, with keys built from the kind's
 * ordinal, the identifier and the scale through KeyHasher.key.
 */
package com.zalbemex.crystal.connections.ConnectionMessages;

import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;

public class FixedKeyProvider implements ExportOptions {
    @Override
    public String key(ImageRequest.ImageKind kind, String identifier, float scale) {
        return KeyHasher.key(kind, identifier, scale);
    }

    @Override
    public float scale(Artboard artboard) {
        return 2f;
    }
}
