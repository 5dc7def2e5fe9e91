/*
 * Glide cache key built from a file's modification time, so a changed file gets a new disk-cache
 * entry.
 */
package com.zalbemex.crystal;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class LastModifiedKey implements Key {

    private final long lastModified;

    public LastModifiedKey(File file) {
        this.lastModified = file.lastModified();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Writes the timestamp into the digest as 8 big-endian bytes.
        messageDigest.update(ByteBuffer.allocate(8).putLong(this.lastModified).array());
    }
}
