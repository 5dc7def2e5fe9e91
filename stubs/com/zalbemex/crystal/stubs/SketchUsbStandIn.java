// Stand-in for the Sketch app on the Mac as the other end of the USB accessory stream (a host program, not part of
// this project). It speaks the framing UsbConnection2 reads and writes:
//   host -> device: four sync bytes 0xfe, then a length-prefixed (4-byte big-endian) UTF-8 JSON header;
//                   a header of type "image" ({"type":"image","imageId":..,"imagePath":..}) is followed by a
//                   length-prefixed image (PNG bytes), any other header by a length-prefixed JSON message;
//   device -> host: length-prefixed UTF-8 JSON messages, no sync bytes.
// It answers the app's messages from the document it is given (SketchMirrorStandIn.Document): "device-info" with
// "connected" (a token) and "manifest"; {"type":"image","path","id"} with that artboard's image (drawn as
// SketchMirrorStandIn draws it); "heartbeat" with a heartbeat; "disconnect" with "close".
// Its end joins the app's through a connected loopback socket pair: openAccessory() gives the app's end as the
// ParcelFileDescriptor that UsbManager.openAccessory returns (under Robolectric a test's UsbManager shadow returns it).
package com.zalbemex.crystal.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.ParcelFileDescriptor;

import com.google.gson.JsonObject;
import com.zalbemex.crystal.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SketchUsbStandIn extends SketchProtocol {

    /** What the accessory announces besides maker and version (the app checks only those two). */
    public static final String MODEL = "Sketch Mirror";
    /** Pause after each frame so that one frame is not read together with part of the next one's header. */
    private static final long FRAME_PAUSE_MS = 40;

    private final List<String> sentImageIds = new CopyOnWriteArrayList<>();
    private final CountDownLatch endLatch = new CountDownLatch(1);
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile boolean appClosedStream;
    private SocketChannel hostEnd;
    private SocketChannel deviceEnd;

    public SketchUsbStandIn(SketchMirrorStandIn.Document document) {
        super("usb stand-in", "usb-standin-", document);
    }

    // --- the accessory ---

    /** The accessory as the device sees it attached: the app's maker and API version strings. */
    public static UsbAccessory accessory(Context context) {
        return accessory(context.getString(R.string.accessory_manufacturer),
                context.getString(R.string.accessory_api_version));
    }

    /** An accessory of the given maker and version (another version is what an older or newer Sketch announces). */
    public static UsbAccessory accessory(String manufacturer, String version) {
        return new UsbAccessory(manufacturer, MODEL, "Sketch on the Mac", version, "https://www.sketch.com", "standin-1");
    }

    /**
     * Plugs the cable in, as the device reports it: USB power (the sticky battery broadcast and ACTION_POWER_CONNECTED)
     * and the accessory-attached broadcast naming the accessory. The attached accessory UsbManager lists is set by
     * whoever plays the device (under Robolectric: ShadowUsbManager.setAttachedUsbAccessory).
     */
    @SuppressWarnings("deprecation")
    public static void plugIn(Context context, UsbAccessory accessory) {
        // Only EXTRA_PLUGGED is put here; the system's battery broadcast also carries level,
        // scale, status and more, so a receiver reading those gets the default it passes to
        // getIntExtra.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        context.sendStickyBroadcast(battery);
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        if (accessory != null) {
            Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            attached.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
            context.sendBroadcast(attached);
        }
    }

    /** Pulls the cable out as the device reports it: no USB power (sticky battery broadcast, ACTION_POWER_DISCONNECTED). */
    @SuppressWarnings("deprecation")
    public static void unplug(Context context) {
        // Unlike a real unplug, no ACTION_USB_ACCESSORY_DETACHED is broadcast here; only the power
        // state changes.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        context.sendStickyBroadcast(battery);
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    }

    /**
     * Opens the stream and returns the device's end, as UsbManager.openAccessory does; the host starts reading the
     * app's messages. One stream per stand-in.
     */
    public synchronized ParcelFileDescriptor openAccessory() throws IOException {
        // Unlike UsbManager.openAccessory, which takes the accessory and declares no checked
        // exception, this opens whatever accessory is attached and throws IOException on a second
        // open.
        if (hostEnd != null) {
            throw new IOException("accessory already open");
        }
        ServerSocketChannel listener = ServerSocketChannel.open();
        try {
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            deviceEnd = SocketChannel.open(listener.getLocalAddress());
            hostEnd = listener.accept();
        } finally {
            listener.close();
        }
        hostEnd.setOption(StandardSocketOptions.TCP_NODELAY, true);
        deviceEnd.setOption(StandardSocketOptions.TCP_NODELAY, true);
        Thread reader = new Thread(this::readLoop, "sketch-usb-standin");
        reader.setDaemon(true);
        reader.start();
        return new DeviceEnd(deviceDescriptor());
    }

    /**
     * Pulls the cable: the stream ends at once (a reset), so the app's next read fails as a detached accessory's
     * does. Whoever plays the device also takes the accessory away (UsbManager's attached accessory, the power
     * broadcasts).
     */
    public void detach() {
        writer.shutdownNow();
        SocketChannel end = hostEnd;
        if (end != null && end.isOpen()) {
            try {
                end.setOption(StandardSocketOptions.SO_LINGER, 0);
                end.close();
            } catch (IOException e) {
                Timber.w(e, "usb stand-in: closing");
            }
        }
        endLatch.countDown();
    }

    /** Ends the stand-in (as detach: a stream that just ended would leave the app's reader waiting for sync bytes). */
    public void close() {
        detach();
    }

    // --- what the app said ---

    /** The ids of the images sent, oldest first. */
    public List<String> getSentImageIds() {
        return new ArrayList<>(sentImageIds);
    }

    /** Waits until the stream has ended (the app closed it, or detach()). */
    public boolean awaitEnd(long timeout, TimeUnit unit) throws InterruptedException {
        return endLatch.await(timeout, unit);
    }

    /** True once the app closed its end of the stream. */
    public boolean appClosedStream() {
        return appClosedStream;
    }

    // --- what Sketch sends on its own (the pushes are SketchProtocol's) ---

    /** What the Mac side sends when Sketch is not running (the app leaves the USB session). */
    public void sendNoSketchServer() {
        JsonObject message = new JsonObject();
        message.addProperty("type", "sys_message");
        message.addProperty("message", "NO_SKETCH_SERVER");
        sendMessage(gson.toJson(message));
    }

    /** Sends one JSON message (a header and the message). */
    public void sendMessage(String json) {
        JsonObject header = new JsonObject();
        header.addProperty("type", "message");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        writeSync(frame);
        writeString(frame, gson.toJson(header));
        writeString(frame, json);
        sendFrame(frame.toByteArray());
    }

    /** Bytes that are no frame (noise before the next sync bytes, which the app skips). */
    public void sendNoise(byte[] noise) {
        sendFrame(noise.clone());
    }

    /** A frame whose header is cut-off JSON: the app drops it and reads on from the next sync bytes. */
    public void sendCorruptFrame() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        writeSync(frame);
        writeString(frame, "{\"type\":\"mess");
        sendFrame(frame.toByteArray());
    }

    /** Sends an image frame with the given bytes. */
    public void sendImage(String imageId, String imagePath, byte[] image) {
        JsonObject header = new JsonObject();
        header.addProperty("type", "image");
        header.addProperty("imageId", imageId);
        header.addProperty("imagePath", imagePath);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        writeSync(frame);
        writeString(frame, gson.toJson(header));
        writeInt(frame, image.length);
        frame.write(image, 0, image.length);
        sendFrame(frame.toByteArray());
        sentImageIds.add(imageId);
    }

    // --- framing ---

    private static void writeSync(ByteArrayOutputStream frame) {
        for (int i = 0; i < 4; i++) {
            frame.write(0xfe);
        }
    }

    private static void writeInt(ByteArrayOutputStream frame, int value) {
        frame.write(value >>> 24);
        frame.write(value >>> 16);
        frame.write(value >>> 8);
        frame.write(value);
    }

    private static void writeString(ByteArrayOutputStream frame, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeInt(frame, bytes.length);
        frame.write(bytes, 0, bytes.length);
    }

    private void sendFrame(final byte[] frame) {
        if (hostEnd == null || writer.isShutdown()) {
            Timber.w("usb stand-in: no stream to send on");
            return;
        }
        try {
            writer.execute(() -> {
                try {
                    ByteBuffer buffer = ByteBuffer.wrap(frame);
                    while (buffer.hasRemaining()) {
                        hostEnd.write(buffer);
                    }
                    Thread.sleep(FRAME_PAUSE_MS);
                } catch (IOException e) {
                    Timber.w(e, "usb stand-in: write failed");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        } catch (RejectedExecutionException e) {
            Timber.w("usb stand-in: stream ended, frame dropped");
        }
    }

    private void readLoop() {
        try {
            while (true) {
                int size = readFully(ByteBuffer.allocate(4)).getInt();
                byte[] bytes = readFully(ByteBuffer.allocate(size)).array();
                onText(new String(bytes, StandardCharsets.UTF_8));
            }
        } catch (EOFException e) {
            appClosedStream = true;
            Timber.d("usb stand-in: the app closed the stream");
            // end the host's side too; the reset also ends a read the app still has blocked on its closed descriptor
            detach();
        } catch (IOException e) {
            Timber.d("usb stand-in: stream ended (%s)", e.getMessage());
        }
        endLatch.countDown();
    }

    private ByteBuffer readFully(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (hostEnd.read(buffer) < 0) {
                throw new EOFException();
            }
        }
        buffer.flip();
        return buffer;
    }

    // --- answers ---

    @Override
    void send(String text) {
        sendMessage(text);
    }

    @Override
    String manifestUrl(SketchMirrorStandIn.Document doc) {
        return "usb://sketch/" + doc.id;
    }

    private void onText(String text) {
        Received received = read(text);
        if (received == null) {
            return;
        }
        JsonObject tree = received.tree;
        switch (received.type) {
            case "device-info":
                answerDeviceInfo(tree, 0, this::sendMessage);
                break;
            case "image":
                String path = tree.has("path") ? tree.get("path").getAsString() : "";
                String id = tree.has("id") ? tree.get("id").getAsString() : null;
                imageRequests.add(path);
                answerImage(id, path);
                break;
            case "heartbeat":
                sendMessage(bare("heartbeat"));
                break;
            case "disconnect":
                sendMessage(bare("close"));
                break;
            default:
                break;
        }
    }

    /** Finds the artboard, kind and scale named in an image path (as ImageRequest.buildUrl writes it) and sends it. */
    private void answerImage(String id, String path) {
        if (id == null) {
            return;
        }
        ImageAsk ask = new ImageAsk(getDocument());
        float scale = 1f;
        for (String part : path.split("[/?&]")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? "" : decode(part.substring(0, eq));
            String value = decode(eq < 0 ? part : part.substring(eq + 1));
            ask.note(value);
            if (key.equals("scale")) {
                scale = parseScale(value, scale);
            }
        }
        if (ask.artboard == null) {
            Timber.w("usb stand-in: no artboard in image path %s", path);
            return;
        }
        try {
            sendImage(id, path, SketchMirrorStandIn.drawArtboard(ask.artboard, ask.kind, scale));
        } catch (IOException e) {
            Timber.w(e, "usb stand-in: could not draw %s", path);
        }
    }

    // --- the device's end as a file descriptor ---

    /**
     * The device's end of the stream. Closing it closes the socket's descriptor the JVM's way: the framework's own
     * close goes through Robolectric's FileDescriptor interceptor, which needs java.io opened to reflection.
     */
    private static class DeviceEnd extends ParcelFileDescriptor {
        private final FileDescriptor fd;

        DeviceEnd(FileDescriptor fd) {
            super(fd);
            this.fd = fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public void close() throws IOException {
            if (fd.valid()) {
                new FileInputStream(fd).close();
            }
        }

        /**
         * Left empty, unlike ParcelFileDescriptor, whose finalizer closes a descriptor still open
         * when the object is collected.
         */
        @Override
        protected void finalize() {
            // closed by close() or by the streams on it
        }
    }

    /**
     * The file descriptor behind the device's socket channel, with a closer attached that sends the host an end of
     * stream when the app closes it (JVM streams close a descriptor without telling the other end while a read is
     * blocked on it). The JDK keeps both fields private; sun.misc.Unsafe (open to every module) reaches them without
     * opening java.base.
     */
    private FileDescriptor deviceDescriptor() throws IOException {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Field fdField = null;
            for (Class<?> c = deviceEnd.getClass(); c != null && fdField == null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == FileDescriptor.class) {
                        fdField = f;
                        break;
                    }
                }
            }
            if (fdField == null) {
                throw new IOException("no file descriptor field in " + deviceEnd.getClass());
            }
            FileDescriptor fd = (FileDescriptor) unsafeClass.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, deviceEnd, fieldOffset(unsafeClass, unsafe, fdField));
            Closeable closer = () -> {
                try {
                    deviceEnd.shutdownOutput();
                } catch (IOException e) {
                    Timber.w(e, "usb stand-in: ending the device's output");
                }
            };
            unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, fd,
                    fieldOffset(unsafeClass, unsafe, FileDescriptor.class.getDeclaredField("parent")), closer);
            return fd;
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot reach the socket's file descriptor", e);
        }
    }

    private static long fieldOffset(Class<?> unsafeClass, Object unsafe, Field field) throws ReflectiveOperationException {
        return (Long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, field);
    }
}
