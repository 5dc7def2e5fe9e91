package com.zalbemex.crystal.connections;

import android.content.Context;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.connections.Messages.LabeledText;
import com.zalbemex.crystal.connections.Messages.PlainText;
import com.zalbemex.crystal.connections.Messages.TextBase;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Queue;

import timber.log.Timber;

/**
 * Framed stream over one file descriptor. Incoming: four 0xfe bytes, a 4-byte length and a UTF-8
 * JSON header, then either an image with its own 4-byte length or a second length-prefixed string.
 * Outgoing frames carry no sync bytes.
 */
public class UsbConnection2 {

    private final Queue<TextBase> messageQueue = new ArrayDeque<>();
    private final Queue<String> outgoingQueue = new ArrayDeque<>();
    private final Context context;
    /**
     * Re-posts itself through sendPending every 200 ms until running is false or the handler is
     * dropped.
     */
    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                sendPending();
            }
        }
    };
    /**
     * Runs on a pool thread. Parsed messages are queued here and handed to the listener on the
     * handler's thread, one dispatchTask post per queued entry.
     */
    Runnable readLoop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                listener.onOpen();
            }
            // One buffer is reused across messages. Only its first four bytes are ever filled, for
            // length prefixes.
            int totalReadSize = 16 * 1024;
            byte[] buffer = new byte[totalReadSize];
            while (running) {
                String lastMessage = null;
                try {
                    // Reading resumes at the next sync marker. Whatever was left of a frame whose
                    // header failed to parse is skipped this way.
                    skipSyncBytes();
                    lastMessage = readString(input, buffer);
                    JsonObject message =
                            new JsonParser()
                                    .parse(lastMessage)
                                    .getAsJsonObject();
                    if (message.get("type").getAsString().equals("image")) {
                        String imageId = message.get("imageId").getAsString();
                        String localUri = message.get("imagePath").getAsString();
                        File storageFile = ImageHelper.getStorageFile(context, imageId);
                        // The image bytes have to be consumed before queuing, or the next sync
                        // search would scan through them.
                        saveImage(storageFile, input, buffer);
                        synchronized (messageQueue) {
                            messageQueue.add(new LabeledText(imageId, localUri));
                        }
                    } else {
                        String text = readString(input, buffer);
                        synchronized (messageQueue) {
                            messageQueue.add(new PlainText(text));
                        }
                    }
                    // After close() nothing is posted, so the entry just queued is never
                    // delivered.
                    if (running) {
                        handler.post(dispatchTask);
                    }
                } catch (IOException e) {
                    Timber.e(e, "InputStream exception caught");
                    if (running) {
                        listener.onError(e);
                        onConnectionError();
                    } else {
                        Timber.w("Not telling listener about error as we're not running");
                    }
                } catch (JsonSyntaxException e) {
                    Timber.d("gracefully handling json syntax exception. message: " + lastMessage);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    };
    private ConnectionListener listener;
    private Handler handler;
    private boolean running;
    private ParcelFileDescriptor fileDescriptor;
    private InputStream input;
    private OutputStream output;
    /**
     * Takes exactly one entry per post, so each queued message is delivered once, in arrival
     * order.
     */
    private Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            synchronized (messageQueue) {
                listener.onMessage(messageQueue.poll());
            }
        }
    };

    public UsbConnection2(ParcelFileDescriptor fd, Context context, ConnectionListener listener) {
        this.fileDescriptor = fd;
        this.context = context;
        this.listener = listener;
        // Binds to the Looper of the constructing thread. sendPending and onMessage delivery run
        // on that thread.
        this.handler = new Handler();

        if (fd != null) {
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            this.input = new BufferingInputStream(new FileInputStream(fileDescriptor), 16 * 1024);
            this.output = new BufferedOutputStream(new FileOutputStream(fileDescriptor), 16 * 1024);

            // Set before either task starts, so neither sees a stopped connection.
            this.running = true;
            // the sender first: a stream that ends at once is closed (its handler dropped) on the reader's thread
            handler.post(sendTask);
            ThreadPools.getFixedPool().execute(readLoop);
        } else {
            // With no descriptor no streams are opened and no task runs. The listener hears of the
            // close at once.
            listener.onClosed();
        }
    }

    private void saveImage(File storageFile, InputStream input, byte[] buffer) throws IOException {
        int sizeBytes = 4;
        // get length of the image
        int writtenCount = readFully(input, buffer, 0, sizeBytes);
        // ByteBuffer reads big-endian. For example, 00 00 01 00 gives 256.
        int imageSize = ByteBuffer.wrap(buffer, 0, writtenCount).getInt();

        // clear the buffer for use
        for (int index = 0; index < writtenCount; index++) {
            buffer[index] = 0;
        }

        // start writing bytes to the file
        ImageHelper.writeFileAtomicallyBuffered(context, storageFile, input, imageSize);
    }

    private String readString(InputStream input, byte[] buffer) throws IOException {
        int sizeBytes = 4;
        // get length of next string to read
        int writtenCount = readFully(input, buffer, 0, sizeBytes);
        int readSize = ByteBuffer.wrap(buffer, 0, writtenCount).getInt();

        // now read the string
        Timber.d("about to read: " + readSize);
        byte[] newBuffer = new byte[readSize];
        int remaining = readSize;
        // readFully returns the full count or throws, so this loop ends after one pass. A length
        // of 0 yields an empty string.
        while (remaining > 0) {
            int offset = readSize - remaining;
            try {
                remaining -= readFully(input, newBuffer, offset, Math.min(readSize, remaining));
            } catch (IOException e) {
                Timber.d(String.format("recovered[0-%d]: %s", offset, new String(newBuffer, 0, offset,
                        Charset.forName("utf8"))));
                throw e;
            }
        }
        // Decoded as UTF-8 whatever the platform charset.
        String message = new String(newBuffer, 0, readSize, Charset.forName("utf8"));
        return message;
    }

    // reads exactly count bytes (a read may return fewer); the stream's end before them is an EOFException
    private static int readFully(InputStream input, byte[] buffer, int offset, int count) throws IOException {
        // The wrapper buffers nothing, so no bytes are lost between calls. It is never closed, so
        // input stays open.
        new DataInputStream(input).readFully(buffer, offset, count);
        return count;
    }


    // waits for four consecutive 0xfe bytes marking the start of a message
    private void skipSyncBytes() throws IOException {
        int syncSize = 4;
        int count = 0;
        int read;
        // For example, fe fe 00 fe fe fe fe resets at 00 and completes on the seventh byte. With
        // fe ×5, the fifth fe becomes the first byte of the length prefix.
        while (count < syncSize) {
            read = input.read();
            if (read == -1) {
                throw new EOFException();
            }
            if (read == 0xfe) {
                count += 1;
            } else {
                count = 0;
            }
        }
    }

    public void onConnectionError() {
        // The listener is told first because close() nulls it.
        listener.onClosed();
        close();
    }

    /**
     * Sends at most one queued message per tick, so 5 queued messages take about a second to
     * drain. send() blocks while a write holds the lock.
     */
    public void sendPending() {
        synchronized (outgoingQueue) {
            if (!outgoingQueue.isEmpty()) {
                String message = outgoingQueue.poll();
                // Counts bytes in the platform default charset, not characters.
                int size = message.getBytes().length;

                try {
                    Timber.d("Sending header:");
                    Timber.d("- value");
                    Timber.d(String.valueOf(size));
                    if (running) {
                        // A 4-byte big-endian length, then the bytes. For example, "hi" becomes 00
                        // 00 00 02 68 69.
                        ByteBuffer allocate = ByteBuffer.allocate(4 + size);
                        byte[] data = allocate
                                .putInt(size)
                                .put(message.getBytes(), 0, size)
                                .array();
                        output.write(data);
                    }
                    output.flush();
                } catch (IOException e) {
                    Timber.e(e, "OutputStream exception caught");
                    if (running) {
                        listener.onError(e);
                        onConnectionError();
                    } else {
                        Timber.w("Not telling listener about error as we're not running");
                    }
                }
            }
        }

        // close() on the reader's thread may drop the handler meanwhile
        Handler handler = this.handler;
        if (running && handler != null) {
            handler.postDelayed(sendTask, 200);
        }
    }

    public void close() {
        Timber.i("attempting to close streams");
        // Cleared first so that errors the reader or sender hit from here on are logged, not
        // reported, and neither task re-posts itself.
        running = false;
        try {
            if (this.input != null)
                this.input.close();
            if (this.output != null)
                this.output.close();
            if (this.fileDescriptor != null)
                this.fileDescriptor.close();
        } catch (IOException e) {
            Timber.e(e, "could not close streams");
        }

        listener = null;
        if (handler != null) {
            handler.removeCallbacks(sendTask);
            handler.removeCallbacks(dispatchTask);
            handler = null;
        }
        fileDescriptor = null;
    }

    /**
     * Only queues the message. The 200 ms sender writes it, in order.
     */
    public void send(String message) {
        synchronized (outgoingQueue) {
            outgoingQueue.add(message);
        }
    }

    public interface ConnectionListener {
        /**
         * Called on the reader's pool thread. onError and onClosed may come from either thread,
         * onMessage only from the handler's.
         */
        void onOpen();

        void onMessage(TextBase message);

        void onError(Exception e);

        void onClosed();

        // the names UsbStreamerService implements; it passes the events above on to them
        void onStreamConnected();

        void onMessageReceived(TextBase message);

        void onStreamError(Exception e);

        void onStreamClosed();
    }
}
