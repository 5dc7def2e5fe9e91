/*
 * Wraps another InputStream with a fixed-size byte array that is refilled from the source only
 * after every buffered byte has been consumed. position marks the next unread byte and count how
 * many bytes the last fill produced; a count of -1 marks the end of the stream. Each read and skip
 * goes through ensureData, so callers get the source's bytes in order but never more than one
 * buffer's worth per call.
 */
package com.zalbemex.crystal.connections;

import java.io.IOException;
import java.io.InputStream;

public class BufferingInputStream extends InputStream {

    private final byte[] buffer;
    private final InputStream source;

    private int position = 0;
    private int count = 0;

    public BufferingInputStream(InputStream source, int bufferSize) {
        this.buffer = new byte[bufferSize];
        this.source = source;
    }

    private void fillBuffer() throws IOException {
        position = 0;
        count = source.read(buffer);
    }

    @Override
    public int available() {
        // count is -1 after the end of the stream while position is 0, so without the clamp this
        // would report -1.
        return Math.max(0, count - position);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    private void ensureData() throws IOException {
        while (available() == 0 && count != -1) {
            fillBuffer();
        }
    }

    @Override
    public int read(byte[] output, int offset, int length) throws IOException {
        ensureData();

        if (count == -1) {
            return -1;
        }

        // A read never crosses a refill: with 5 bytes left and a length of 10 it returns 5, and
        // the next call refills.
        int amount = Math.min(length, count - position);
        System.arraycopy(buffer, position, output, offset, amount);
        position += amount;

        return amount;
    }

    @Override
    public long skip(long skipped) throws IOException {
        long remaining = skipped;

        while (remaining > 0) {
            ensureData();

            if (count == -1) {
                return skipped - remaining;
            }

            final int skip = (int)Math.min(available(), remaining);
            remaining -= skip;
            position += skip;
        }

        return skipped - remaining;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read() throws IOException {
        ensureData();

        if (count == -1) {
            return -1;
        }

        // Masking keeps the result in 0..255, so a stored 0xFF byte is not mistaken for the -1 end
        // marker.
        return buffer[position++] & 0xFF;
    }
}
