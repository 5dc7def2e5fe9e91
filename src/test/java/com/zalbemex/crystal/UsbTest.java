/*
 * Exercises the app's USB accessory path under Robolectric against SketchUsbStandIn.
 * AccessoryUsbManager replaces the system UsbManager so that opening the attached accessory
 * returns the sketch's descriptor, and attach sets the accessory and signals it through
 * SketchUsbStandIn.plugIn. The end-to-end tests then poll with TestHost.await for server list
 * rows, started activities, dialogs and listener calls. The framing tests instead feed hand-built
 * bytes to a UsbConnection2 directly and record what it delivers. Each test gets a new sketch, and
 * tearDown closes it and clears the static record of opened accessories.
 */
package com.zalbemex.crystal;

import static com.zalbemex.crystal.TestHost.await;
import static com.zalbemex.crystal.TestHost.rowNamed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.LoggedEvent;
import com.zalbemex.crystal.ModelInterfaces.ServerListener;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.connections.Messages.PlainText;
import com.zalbemex.crystal.connections.Messages.TextBase;
import com.zalbemex.crystal.connections.UsbConnection2;
import com.zalbemex.crystal.models.servers.UsbServer;
import com.zalbemex.crystal.stubs.SketchMirrorStandIn.Document;
import com.zalbemex.crystal.stubs.SketchUsbStandIn;
import com.zalbemex.crystal.views.MainActivity;
import com.zalbemex.crystal.views.PagesActivity;
import com.zalbemex.crystal.views.SketchesSearchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.AccessoryUsbManager.class)
public class UsbTest {

    /**
     * The device's UsbManager: opening the accessory gives the stream to the stand-in Sketch. Only this test's app
     * sees the accessory: Robolectric keeps it in a static field, where an earlier test's UsbStreamerService (of an
     * app that on a device would be a process gone), still looking for an accessory, would find and open it too.
     */
    @Implements(UsbManager.class)
    public static class AccessoryUsbManager extends ShadowUsbManager {
        /**
         * Set by attach before the accessory is announced, so whatever opens the accessory reaches
         * the current test's sketch.
         */
        static SketchUsbStandIn host;
        static final List<String> opened = new CopyOnWriteArrayList<>();
        @RealObject private UsbManager device;

        @Implementation
        @Override
        protected UsbAccessory[] getAccessoryList() {
            // Compares by reference with the UsbManager of the application now running; any other
            // instance gets null, not an empty array.
            return device == RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)
                    ? super.getAccessoryList() : null;
        }

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // The version is recorded before opening, so an open that then fails still counts.
            opened.add(accessory.getVersion());
            try {
                return host.openAccessory();
            } catch (IOException e) {
                // Wrapped because the overridden method declares no checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test has its own sketch serving the sample
     * document.
     */
    private final SketchUsbStandIn sketch = new SketchUsbStandIn(Document.sample());

    @After
    public void tearDown() {
        // opened is static and outlives the test, so it is emptied here.
        AccessoryUsbManager.opened.clear();
        sketch.close();
    }

    private UsbAccessory attach(UsbAccessory accessory) {
        AccessoryUsbManager.host = sketch;
        // Makes getAccessoryList report this accessory before plugIn tells the app, so the app
        // finds the accessory when it looks.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
        SketchUsbStandIn.plugIn(app, accessory);
        return accessory;
    }

    /**
     * Returns true if the current server list holds any UsbServer.
     */
    private static boolean hasUsbEntry() {
        for (Object server : ServerManager.getInstance().getServers()) {
            if (server instanceof UsbServer) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void usbCableBringsTheDocumentAndDetachingEndsTheSession() throws Exception {
        // Set up before the cable is attached, so the list and its listeners are in place when the
        // entry appears.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        attach(SketchUsbStandIn.accessory(app));

        // The USB entry appears in the Wi-Fi tab's list once the stream carries messages: choose it.
        Fragment wifiTab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SketchesSearchFragment).findFirst().get();
        RecyclerView servers = wifiTab.getView().findViewById(R.id.recycler_view);
        // rowNamed lays the list out again on each poll, and the row is looked up afresh for the
        // click because rows can be rebound between layouts.
        assertTrue(await(() -> rowNamed(servers, R.id.sketch_server_textview, "USB") != null));
        rowNamed(servers, R.id.sketch_server_textview, "USB").performClick();

        // peek leaves the start queued; the next line takes it.
        assertTrue(await(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PagesActivity.class.getName(), opened.getComponent().getClassName());

        // The pages screen lists the document; the first page's thumbnails come over the stream.
        PagesActivity pagesScreen = Robolectric.buildActivity(PagesActivity.class, opened).setup().get();
        RecyclerView pages = pagesScreen.findViewById(R.id.recycler_view);
        assertTrue(await(() -> rowNamed(pages, R.id.page_title_textview, "Components") != null));
        assertEquals("Sample Design", pagesScreen.getSupportActionBar().getTitle().toString());
        // The Screens page's row holds its own nested list of artboards, found inside that row.
        RecyclerView artboards = rowNamed(pages, R.id.page_title_textview, "Screens").findViewById(R.id.recycler_view);
        // Waits until three of the row's thumbnails show an image, then checks that at least one
        // image request was for a path under /artboards/AB-1/.
        assertTrue(await(() -> TestHost.thumbnailsShown(artboards) == 3));
        assertTrue(sketch.getImageRequests().stream().anyMatch(path -> path.startsWith("/artboards/AB-1/")));

        // The cable comes out: the entry goes and the session ends.
        sketch.detach();
        // Both the end of the stream and the loss of power are played out: the sketch has ended
        // its stream, the accessory is no longer attached, and unplug signals the detach.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(null);
        SketchUsbStandIn.unplug(app);
        // (the app ends a USB session by restarting its process, whether the stream or the power goes first)
        assertTrue(await(() -> !hasUsbEntry() && pagesScreen.isFinishing() && ShadowProcess.wasKilled(Process.myPid())));
        // After the restart, no server is current.
        assertNull(ServerManager.getInstance().getServer());
    }

    // a listener of the stream's messages (their texts) and of its close
    private static UsbConnection2.ConnectionListener recorder(List<String> events) {
        // Records only messages, by their PlainText text, and the close, which is recorded as the
        // word closed.
        return new UsbConnection2.ConnectionListener() {
            public void onOpen() { }
            public void onMessage(TextBase message) {
                events.add(((PlainText) message).text);
            }
            public void onError(Exception e) { }
            public void onClosed() {
                events.add("closed");
            }
            public void onStreamConnected() { }
            public void onMessageReceived(TextBase message) { }
            public void onStreamError(Exception e) { }
            public void onStreamClosed() { }
        };
    }

    @Test
    public void framingSkipsNoiseBeforeSyncBytesAndDropsCorruptFrames() throws Exception {
        List<String> texts = new CopyOnWriteArrayList<>();
        // Opened directly on the sketch's descriptor, without the service, so only the framing
        // code is under test.
        UsbConnection2 stream = new UsbConnection2(sketch.openAccessory(), app, recorder(texts));
        try {
            // noise, with an unfinished run of sync bytes in it, then a whole message
            sketch.sendNoise(new byte[] {1, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, 0, 7});
            sketch.sendMessage("{\"type\":\"first\"}");
            // a frame whose header is cut-off JSON is dropped and the next frame still read
            sketch.sendCorruptFrame();
            sketch.sendMessage("{\"type\":\"second\"}");
            // a frame whose length arrives in two reads: the length is read whole
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(frame);
            // Builds one frame: four 0xfe bytes, then a header and a payload, each preceded by its
            // length as a big-endian 4-byte int from writeInt. Only the payload, third, is
            // expected among the texts, so the header is not delivered.
            out.write(new byte[] {(byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe});
            for (String text : new String[] {"{\"type\":\"message\"}", "{\"type\":\"third\"}"}) {
                out.writeInt(text.length());
                out.writeBytes(text);
            }
            // Splits after byte 6, that is, after the four sync bytes and the first two bytes of
            // the header's length, so the length spans two reads.
            sketch.sendNoise(Arrays.copyOf(frame.toByteArray(), 6));
            sketch.sendNoise(Arrays.copyOfRange(frame.toByteArray(), 6, frame.size()));
            // The exact list then rules out any text from the corrupt frame or from the noise.
            assertTrue(await(() -> texts.size() >= 3));
            assertEquals("[{\"type\":\"first\"}, {\"type\":\"second\"}, {\"type\":\"third\"}]", texts.toString());
        } finally {
            stream.close();
        }
    }

    // A stream that ends (the accessory's end of file), between frames or within one, closes the connection
    @Test
    public void aStreamThatEndsBetweenOrWithinFramesCloses() throws Exception {
        // Four sync bytes and a length of 40 (0,0,0,40 big-endian) are followed by only three
        // header bytes, so the file ends inside the frame; {1,2,3} ends between frames, in noise.
        byte[] cutOff = {(byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, 0, 0, 0, 40, '{', '"', 't'};
        for (byte[] bytes : new byte[][] {{1, 2, 3}, cutOff}) {
            File file = File.createTempFile("accessory", ".bin");
            Files.write(file.toPath(), bytes);
            FileInputStream source = new FileInputStream(file);
            List<String> events = new CopyOnWriteArrayList<>();
            // A ParcelFileDescriptor over the temp file's descriptor, whose close closes the
            // FileInputStream that owns the descriptor; the connection reads it to the end of the
            // file.
            new UsbConnection2(new ParcelFileDescriptor(source.getFD()) {
                @Override
                public void close() throws IOException {
                    source.close();
                }
            }, app, recorder(events));
            assertTrue(await(() -> events.contains("closed")));
        }
    }

    // The system ending the service closes the accessory's stream
    @Test
    public void theServiceEndingClosesTheAccessoryStream() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        attach(SketchUsbStandIn.accessory(app));
        assertTrue(await(UsbTest::hasUsbEntry));
        // Calls the service's onDestroy as the system would; the sketch must then see its stream
        // end within 5 s, closed from the app's side.
        TestHost.usbService.onDestroy();
        assertTrue(sketch.awaitEnd(5, TimeUnit.SECONDS) && sketch.appClosedStream());
    }

    @Test
    public void aStreamWhoseDeviceIsGoneIsReportedCorrupt() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> events = new ArrayList<>();
        // Only onUsbCorrupt is recorded.
        ServerManager.getInstance().addListener(new ServerListener() {
            @Override
            public void onUsbCorrupt() {
                events.add("corrupt");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // an I/O error (EIO) is no corrupt stream; ENODEV (the framing's read failing that way) is
        TestHost.usbService.onStreamError(new IOException(new ErrnoException("read", OsConstants.EIO)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        // ENODEV gives exactly one corrupt report and leaves ServerManager flagged with a USB
        // error.
        TestHost.usbService.onStreamError(new IOException(new ErrnoException("read", OsConstants.ENODEV)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[corrupt]", events.toString());
        assertTrue(ServerManager.getInstance().hasUsbError());
    }

    // Each of the three USB troubles shows its dialog on the main screen and logs that it was shown
    @Test
    public void versionMismatchNoSketchAndACorruptStreamEachShowTheirDialog() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<LoggedEvent> logged = FirebaseAnalytics.getInstance(app).getLoggedEvents();

        // The manufacturer matches the app's, but the version is 2 while the app's is 1, and the
        // update dialog is formatted with these two values.
        attach(SketchUsbStandIn.accessory(app.getString(R.string.accessory_manufacturer), "2"));
        assertTrue(await(() -> dialogSays(main.getString(R.string.usb_update_app, "2", "1"))));
        // Each trouble is awaited before the next, because dialogSays looks only at the latest
        // dialog.
        attach(SketchUsbStandIn.accessory(app));
        assertTrue(await(UsbTest::hasUsbEntry));
        sketch.sendNoSketchServer();
        assertTrue(await(() -> dialogSays(main.getString(R.string.usb_no_sketch_server))));
        TestHost.usbService.onStreamError(new IOException(new ErrnoException("read", OsConstants.ENODEV)));
        assertTrue(await(() -> dialogSays(main.getString(R.string.usb_corrupt))));

        List<String> names = logged.stream().map(event -> event.name).collect(Collectors.toList());
        assertTrue(names.containsAll(Arrays.asList("show_dialog_usb_version_mismatch", "show_dialog_usb_no_sketch_server",
                "show_dialog_usb_corrupt")));
    }

    /**
     * Returns true only while the latest dialog is showing and its message view has exactly this
     * text.
     */
    private static boolean dialogSays(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anAccessoryOfAnotherVersionIsReportedAndNotOpened() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> compared = new ArrayList<>();
        ServerManager.getInstance().addListener(new ServerListener() {
            @Override
            public void onVersionCompared(boolean appNewer, String accessoryVersion, String appVersion) {
                compared.add(appNewer + " " + accessoryVersion + " " + appVersion);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Against the app's version 1, version 2 gives appNewer false and version 0 gives appNewer
        // true; the first two reports must be these two, in order.
        attach(SketchUsbStandIn.accessory(app.getString(R.string.accessory_manufacturer), "2"));
        attach(SketchUsbStandIn.accessory(app.getString(R.string.accessory_manufacturer), "0"));
        attach(SketchUsbStandIn.accessory("Someone Else", "2"));
        // (the service's own look at the attached accessory may report the last one again)
        assertTrue(await(() -> compared.size() >= 2));
        assertEquals("[false 2 1, true 0 1]", compared.subList(0, 2).toString());
        // No accessory of another version or manufacturer was listed or opened.
        assertFalse(hasUsbEntry());
        assertTrue(AccessoryUsbManager.opened.isEmpty());
    }
}
