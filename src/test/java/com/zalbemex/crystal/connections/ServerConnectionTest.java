/*
 * Tests ServerConnection by giving it a RecordingTransport and playing the socket's events through
 * the transport's inherited listener field (onOpen, onMessage, onReconnecting, onFailure,
 * onDisconnected, onImageLoaded, onImageFailed). Each test then checks two things: the state the
 * connection reports, and the list of calls the connection made back on the transport.
 * State-change and image callbacks reach listeners only after the Robolectric main looper is
 * idled, so tests idle it before counting them. A received token does not always reach the
 * transport by the time onMessage returns, so receiveToken polls for it with await.
 */
package com.zalbemex.crystal.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalbemex.crystal.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ArtboardListener3;
import com.zalbemex.crystal.ModelInterfaces.ImageCallback;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.ManifestContent;
import com.zalbemex.crystal.models.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// ServerConnection between its listener and a transport that records what it is told; the transport's events are
// raised under the names WebsocketConnection raises them.
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    /**
     * Each override appends "<verb> <argument>" to calls. A test can then compare the whole list's
     * toString at once, for example "[load AB-1, cancel AB-1]".
     */
    static class RecordingTransport extends ConnectionBase {
        /**
         * A CopyOnWriteArrayList lets await's condition read the list while another thread may
         * still be appending to it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void sendText(String text) {
            calls.add("text " + text);
        }

        @Override
        public void send(ImageRequest request) {
            calls.add("load " + request.getArtboardId());
        }

        @Override
        public void cancelImage(ImageRequest request) {
            calls.add("cancel " + request.getArtboardId());
        }

        @Override
        public ExportOptions getState() {
            return null;
        }

        @Override
        public void setAddress(String token) {
            // The session token from a "connected" message arrives here. receiveToken takes "token
            // t1" as its sign that the message was handled.
            calls.add("token " + token);
        }

        @Override
        public void disconnect() {
            calls.add("disconnect");
        }

        @Override
        void connect() {
            calls.add("connect");
        }
    }

    /**
     * Each answer is recorded per callback, so a test can check that every caller got exactly one
     * answer and which one.
     */
    static class Answers implements ImageCallback {
        final List<String> answers = new ArrayList<>();

        @Override
        public void onRequestComplete(String id, String path) {
            answers.add("loaded " + path);
        }

        @Override
        public void onRequestFailure(String id) {
            answers.add("failed");
        }
    }

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * call list.
     */
    private final RecordingTransport transport = new RecordingTransport();
    private ServerConnection connection;
    /**
     * Incremented inside onStateChanged. Tests idle the main looper before reading it so that
     * posted notifications have run.
     */
    private int changesTold;

    @Before
    public void setUp() {
        // "Test Phone" is the display name that the device-info message must carry.
        connection = new ServerConnection(RuntimeEnvironment.getApplication(), transport, "Test Phone");
    }

    /**
     * Runs up to 100 rounds of main-looper idle plus a 20 ms real sleep, which gives another
     * thread time to act. It then idles once more and asserts, so a condition that never holds
     * fails the test instead of returning false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void listen() {
        // Only onStateChanged is overridden, so this listener counts state changes and nothing
        // else.
        connection.addListener(new ArtboardListener3() {
            @Override
            public void onStateChanged() {
                changesTold++;
            }
        });
    }

    private void receiveToken(String token) throws InterruptedException {
        // Builds {"type":"connected","content":{"token":"t1"}}. The token is pasted in without
        // escaping, so tokens here stay plain words.
        transport.listener.onMessage("{\"type\":\"connected\",\"content\":{\"token\":\"" + token + "\"}}");
        await(() -> transport.calls.contains("token " + token));
    }

    /**
     * Plays the handshake in its required order: start, then the socket opening, then the server's
     * token. It then clears the calls so later asserts see only what the test itself caused.
     */
    private void connectStable() throws InterruptedException {
        connection.start();
        transport.listener.onOpen();
        receiveToken("t1");
        assertEquals(ConnectionState.STABLE, connection.getConnectionState());
        transport.calls.clear();
    }

    /**
     * A fresh request is built on every call. The tests therefore rely on equal artboard ids
     * giving equal request ids, not on the same object.
     */
    private static ImageRequest image(String artboardId) {
        Artboard artboard = new Artboard();
        artboard.id = artboardId;
        return ImageRequest.create(artboard, ImageRequest.ImageKind.Full, null);
    }

    @Test
    public void connectsThroughTheHandshakeRecoversALostConnectionAndDisconnects() throws Exception {
        listen();
        connection.start();
        assertEquals(ConnectionState.CONNECTING, connection.getConnectionState());
        assertEquals("[connect]", transport.calls.toString());

        transport.listener.onOpen();
        assertEquals(ConnectionState.SHAKING_HANDS, connection.getConnectionState());
        // Entry 0 is "connect"; entry 1 is the device-info text the connection sends as soon as
        // the socket opens.
        assertTrue(transport.calls.get(1).startsWith("text {\"type\":\"device-info\""));
        assertTrue(transport.calls.get(1).contains("\"display-name\":\"Test Phone\""));

        receiveToken("t1");
        assertEquals(ConnectionState.STABLE, connection.getConnectionState());

        // Wi-Fi drops while stable: suspended; the socket reopens: a new handshake, stable with the new token.
        transport.listener.onReconnecting();
        assertEquals(ConnectionState.SUSPENDED, connection.getConnectionState());
        transport.listener.onOpen();
        assertEquals(ConnectionState.SHAKING_HANDS, connection.getConnectionState());
        // The handshake is sent again on every open, so the newest call is a fresh device-info
        // message.
        assertTrue(transport.calls.get(transport.calls.size() - 1).contains("device-info"));
        receiveToken("t2");
        assertEquals(ConnectionState.STABLE, connection.getConnectionState());

        connection.stop();
        assertEquals(ConnectionState.DISCONNECTING, connection.getConnectionState());
        assertTrue(transport.calls.contains("disconnect"));
        // The transport confirms the close; only this moves DISCONNECTING to DISCONNECTED.
        transport.listener.onDisconnected(null);
        assertEquals(ConnectionState.DISCONNECTED, connection.getConnectionState());

        shadowOf(Looper.getMainLooper()).idle();
        // Eight changes: CONNECTING, SHAKING_HANDS, STABLE, SUSPENDED, SHAKING_HANDS, STABLE,
        // DISCONNECTING, DISCONNECTED.
        assertEquals(8, changesTold);
    }

    @Test
    public void eventsTheCurrentStateDoesNotExpectAreIgnored() throws Exception {
        listen();
        // Disconnected: a socket opening, the server closing or the connection dropping change nothing.
        transport.listener.onOpen();
        transport.listener.onServerClosed();
        transport.listener.onReconnecting();
        assertEquals(ConnectionState.DISCONNECTED, connection.getConnectionState());
        assertEquals("[]", transport.calls.toString());

        // Connecting: a session token before the handshake does not make the connection stable.
        connection.start();
        // The token still reaches the transport, since receiveToken waits for "token early", but
        // the state stays CONNECTING because no socket has opened.
        receiveToken("early");
        assertEquals(ConnectionState.CONNECTING, connection.getConnectionState());
        connection.start();
        // A second start while connecting must not open a second socket.
        assertEquals(1, transport.calls.stream().filter("connect"::equals).count());

        // The server cannot be reached: no connection; stopping then needs no disconnect from the transport.
        transport.listener.onFailure();
        assertEquals(ConnectionState.NO_CONNECTION, connection.getConnectionState());
        transport.listener.onOpen();
        assertEquals(ConnectionState.NO_CONNECTION, connection.getConnectionState());
        connection.stop();
        assertEquals(ConnectionState.DISCONNECTED, connection.getConnectionState());
        // With no socket ever opened, stop goes straight to DISCONNECTED and never tells the
        // transport to disconnect.
        assertTrue(!transport.calls.contains("disconnect"));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, changesTold); // connecting, no connection, disconnected
    }

    // Sketch may send a document's manifest before its page list: no pages are told, and the next manifest's pages are
    @Test
    public void aManifestWithoutPagesIsFollowedByTheSameDocumentsPages() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        connection.addListener(new ArtboardListener3() {
            @Override
            public void onManifestChanged(ManifestContent manifest) {
                told.add("manifest");
            }

            @Override
            public void onPagesChanged(List<Page> pages) {
                // Reads the first page only, so this listener would throw if told an empty page
                // list; the test proves it is not told one for the first manifest.
                told.add(pages.get(0).name);
            }
        });
        connectStable();
        // Both manifests carry the same id, "DOC-1", so they describe one document.
        String metadata = "\"metadata\":{\"sketchVersion\":\"99\"},\"id\":\"DOC-1\",\"name\":\"Design\"";
        transport.listener.onMessage("{\"type\":\"manifest\",\"content\":{" + metadata + "}}");
        await(() -> told.contains("manifest"));
        transport.listener.onMessage("{\"type\":\"manifest\",\"content\":{" + metadata
                + ",\"contents\":{\"pages\":[{\"id\":\"P1\",\"name\":\"Screens\",\"artboards\":[]}]}}}");
        await(() -> told.contains("Screens"));
        // The first manifest tells no pages; the pages come only after the second manifest.
        assertEquals("[manifest, manifest, Screens]", told.toString());
    }

    @Test
    public void anImageAskedForTwiceIsFetchedOnceAndAnsweredToBoth() throws Exception {
        connectStable();
        Answers first = new Answers();
        Answers second = new Answers();
        Answers other = new Answers();
        connection.requestImage(image("AB-1"), first);
        connection.requestImage(image("AB-1"), second);
        connection.requestImage(image("AB-2"), other);
        // Two requests for AB-1 produce one "load AB-1"; AB-2 is fetched separately.
        assertEquals("[load AB-1, load AB-2]", transport.calls.toString());

        transport.listener.onImageLoaded(image("AB-1").getId(), "/files/ab1.png");
        transport.listener.onImageFailed(image("AB-2").getId());
        // Answers are posted to the main looper, so nothing is recorded until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded /files/ab1.png]", first.answers.toString());
        assertEquals("[loaded /files/ab1.png]", second.answers.toString());
        assertEquals("[failed]", other.answers.toString());

        // Answered requests have left the queue: asking again fetches again.
        connection.requestImage(image("AB-1"), first);
        assertEquals("[load AB-1, load AB-2, load AB-1]", transport.calls.toString());
    }

    @Test
    public void aSharedRequestIsCancelledOnlyWhenTheLastCallerCancels() throws Exception {
        connectStable();
        Answers first = new Answers();
        connection.requestImage(image("AB-1"), first);
        connection.requestImage(image("AB-1"), new Answers());

        connection.cancelRequest(image("AB-1"));
        // After the first cancel, one caller is still waiting, so nothing is sent to the
        // transport.
        assertEquals("[load AB-1]", transport.calls.toString());
        connection.cancelRequest(image("AB-1"));
        // The second cancel leaves no caller, so the transport is told to cancel.
        assertEquals("[load AB-1, cancel AB-1]", transport.calls.toString());

        // A late answer for the cancelled request reaches no one.
        transport.listener.onImageLoaded(image("AB-1").getId(), "/files/ab1.png");
        shadowOf(Looper.getMainLooper()).idle();
        // The first caller had cancelled, so the late load reaches it as nothing.
        assertEquals("[]", first.answers.toString());
    }
}
