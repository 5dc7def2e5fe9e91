// Stand-in for the Sketch app's "Sketch Mirror" server on the Mac (a host program, not part of this project).
// It runs on this machine (127.0.0.1) and speaks what the client code implies (WebsocketConnection,
// SketchSocketClient, ServerConnection, models/*): a websocket on port+1 that answers the "device-info"
// handshake with "connected" (a token) and then sends the "manifest" of the document it is given, and can push
// "manifest", "current-artboard" and "artboard" messages; and HTTP on port that serves each artboard's images as
// PNG files it draws. It can be announced over NSD as "Sketch Mirror (name)", type "_http._tcp.".
package com.zalbemex.crystal.stubs;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Layer;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.Viewport;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import timber.log.Timber;

public class SketchMirrorStandIn extends SketchProtocol {

    public static final String SERVICE_TYPE = "_http._tcp.";
    public static final String HOST = "127.0.0.1";

    /** The document the server mirrors: its pages and their artboards are the app's own model classes. */
    public static class Document {
        public String id;
        public String name;
        public int fileID;
        public List<Page> pages = new ArrayList<>();
        public List<Float> flowColor = new ArrayList<>(Arrays.asList(0.97f, 0.42f, 0.0f, 1f));

        public Document(String id, String name) {
            this.id = id;
            this.name = name;
            this.fileID = id.hashCode();
        }

        public Page addPage(String pageId, String pageName) {
            Page page = new Page();
            page.id = pageId;
            page.slug = pageName.toLowerCase(Locale.ENGLISH).replace(' ', '-');
            page.name = pageName;
            page.artboards = new ArrayList<>();
            pages.add(page);
            return page;
        }

        public Artboard addArtboard(Page page, String artboardId, String artboardName, int width, int height) {
            Artboard artboard = new Artboard();
            artboard.id = artboardId;
            artboard.slug = artboardName.toLowerCase(Locale.ENGLISH).replace(' ', '-');
            artboard.name = artboardName;
            artboard.width = width;
            artboard.height = height;
            artboard.viewport = new Viewport(width, height, 1);
            artboard.layers = new ArrayList<>();
            artboard.files = new ArrayList<>(Collections.singletonList("full"));
            artboard.backgroundColor = new ArrayList<>(Arrays.asList(1f, 1f, 1f, 1f));
            page.artboards.add(artboard);
            return artboard;
        }

        /** Adds to the artboard a hotspot layer (source coordinates) whose flow leads to the destination artboard. */
        public Layer addFlow(Artboard artboard, String layerId, int x, int y, int width, int height, String destinationId) {
            JsonObject rect = new JsonObject();
            rect.addProperty("x", x);
            rect.addProperty("y", y);
            rect.addProperty("width", width);
            rect.addProperty("height", height);
            JsonObject flow = new JsonObject();
            flow.addProperty("destinationArtboardID", destinationId);
            flow.addProperty("id", layerId + "-flow");
            // Every flow gets the fixed animation type "slideFromRight". In Sketch the animation
            // is chosen per flow in the prototype settings, so other types appear here only if a
            // caller edits the returned layer.
            flow.addProperty("animationType", "slideFromRight");
            JsonObject layer = new JsonObject();
            layer.addProperty("id", layerId);
            layer.addProperty("name", layerId);
            layer.add("boundingRect", rect);
            layer.add("flow", flow);
            Layer added = new Gson().fromJson(layer, Layer.class);
            artboard.layers.add(added);
            return added;
        }

        public Artboard findArtboard(String artboardId) {
            for (Page page : pages) {
                for (Artboard artboard : page.artboards) {
                    if (artboard.id.equals(artboardId)) {
                        return artboard;
                    }
                }
            }
            return null;
        }

        public Page findPageOf(String artboardId) {
            for (Page page : pages) {
                for (Artboard artboard : page.artboards) {
                    if (artboard.id.equals(artboardId)) {
                        return page;
                    }
                }
            }
            return null;
        }

        /** A small document: two pages, five artboards. */
        public static Document sample() {
            Document document = new Document("A1B2C3D4-0000-4000-8000-000000000001", "Sample Design");
            Page screens = document.addPage("PAGE-1", "Screens");
            document.addArtboard(screens, "AB-1", "Home", 375, 812);
            document.addArtboard(screens, "AB-2", "Profile", 375, 812);
            document.addArtboard(screens, "AB-3", "Settings", 375, 1200);
            Page components = document.addPage("PAGE-2", "Components");
            document.addArtboard(components, "AB-4", "Buttons", 600, 400);
            document.addArtboard(components, "AB-5", "Icons", 400, 400);
            return document;
        }
    }

    private final String name;
    private volatile boolean running;
    private volatile boolean failingImages;
    private int port;
    private HttpServer httpServer;
    private ExecutorService httpExecutor;
    private MirrorSocketServer socketServer;
    private NsdManager.RegistrationListener registrationListener;

    /** A server named {@code name} for {@code document}, on a free port pair (HTTP on port, websocket on port+1). */
    public SketchMirrorStandIn(String name, Document document) {
        this(name, 0, document);
    }

    /** As above on the given HTTP port (websocket on port+1); 0 picks a free pair. */
    public SketchMirrorStandIn(String name, int port, Document document) {
        super("stand-in", "standin-", document);
        this.name = name;
        this.port = port;
    }

    /** Starts both servers; returns once the websocket accepts connections. */
    public SketchMirrorStandIn start() throws IOException {
        if (port == 0) {
            port = findFreePortPair();
        }
        // Both servers bind only to the loopback address, so only clients on this machine can
        // connect. Sketch Mirror itself is reached by phones over the local network.
        httpServer = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        httpServer.createContext("/", this::serveImage);
        httpExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "sketch-mirror-standin-http");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(httpExecutor);
        httpServer.start();

        CountDownLatch started = new CountDownLatch(1);
        socketServer = new MirrorSocketServer(new InetSocketAddress(HOST, port + 1), started);
        socketServer.setReuseAddr(true);
        socketServer.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("websocket server did not start on port " + (port + 1));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        running = true;
        Timber.i("Sketch Mirror stand-in '%s' on %s: http %d, websocket %d", name, HOST, port, port + 1);
        return this;
    }

    /**
     * Closes every client with code 1000 (what Sketch does when it quits; SketchSocketClient reads 1000 from the remote
     * end as "server closed") and stops both servers.
     */
    public void close() {
        running = false;
        if (socketServer != null) {
            for (WebSocket connection : socketServer.getConnections()) {
                connection.close(CloseFrame.NORMAL, "Sketch Mirror closed");
            }
            try {
                socketServer.stop(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
        }
    }

    /** While set, the image server drops each request unanswered (the client sees a broken connection). */
    public void failImages(boolean fail) {
        failingImages = fail;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }

    public int getWebsocketPort() {
        return port + 1;
    }

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return "Sketch Mirror (" + name + ")";
    }

    public int getClientCount() {
        return socketServer == null ? 0 : socketServer.getConnections().size();
    }

    /** NSD record of this server as the app discovers it. */
    public NsdServiceInfo getServiceInfo() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(getServiceName());
        info.setServiceType(SERVICE_TYPE);
        try {
            info.setHost(InetAddress.getByName(HOST));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        info.setPort(port);
        return info;
    }

    /** Registers this server with the device's NSD (under Robolectric: ShadowNsdManager records it). */
    public void announce(Context context) {
        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Timber.w("stand-in NSD registration failed: %d", errorCode);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Timber.w("stand-in NSD unregistration failed: %d", errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Timber.d("stand-in NSD registered: %s", serviceInfo);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Timber.d("stand-in NSD unregistered: %s", serviceInfo);
            }
        };
        nsdManager.registerService(getServiceInfo(), NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    public void withdraw(Context context) {
        if (registrationListener != null) {
            NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            nsdManager.unregisterService(registrationListener);
            registrationListener = null;
        }
    }

    // --- messages (the pushes are SketchProtocol's) ---

    /** Sends any text to every client. */
    public void broadcast(String text) {
        if (socketServer != null) {
            socketServer.broadcast(text);
        }
    }

    @Override
    void send(String text) {
        broadcast(text);
    }

    @Override
    String manifestUrl(Document doc) {
        return "http://" + HOST + ":" + port + "/";
    }

    private void onText(WebSocket connection, String text) {
        Received received = read(text);
        if (received == null) {
            return;
        }
        switch (received.type) {
            case "device-info":
                answerDeviceInfo(received.tree, port, connection::send);
                break;
            case "ping":
                connection.send(bare("pong"));
                break;
            case "disconnect":
                connection.close(CloseFrame.NORMAL, "device disconnected");
                break;
            default:
                // "heartbeat" and anything else: noted, no answer
                break;
        }
    }

    // --- images ---

    private void serveImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        imageRequests.add(query == null ? path : path + "?" + query);
        if (failingImages) {
            exchange.close();
            return;
        }

        List<String> tokens = new ArrayList<>();
        for (String segment : path.split("/")) {
            tokens.add(decode(segment));
        }
        float scale = 1f;
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                tokens.add(value);
                if (key.equals("scale")) {
                    scale = parseScale(value, scale);
                }
            }
        }

        ImageAsk ask = new ImageAsk(getDocument());
        for (String token : tokens) {
            ask.note(token);
            String lower = stripExtension(token).toLowerCase(Locale.ENGLISH);
            if (lower.startsWith("@") && lower.endsWith("x")) {
                scale = parseScale(lower.substring(1, lower.length() - 1), scale);
            }
        }

        if (ask.artboard == null) {
            byte[] body = "no such artboard".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }

        byte[] png = drawArtboard(ask.artboard, ask.kind, scale);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /** Draws an artboard as a PNG: its background colour and blocks of colour derived from its id. */
    public static byte[] drawArtboard(Artboard artboard, String kind, float scale) throws IOException {
        if (!(scale > 0f)) {
            scale = 1f;
        }
        // The size is the artboard size times the scale, rounded and clamped to 1..4096 pixels.
        // For example, the 375×812 "Home" artboard at scale 2 gives 750×1624, and at scale 6 the
        // height 4872 is cut to 4096.
        int width = Math.max(1, Math.min(4096, Math.round(artboard.width * scale)));
        int height = Math.max(1, Math.min(4096, Math.round(artboard.height * scale)));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int seed = artboard.id.hashCode();
        Color accent = new Color(Color.HSBtoRGB((seed & 0xff) / 255f, 0.6f, 0.9f));
        // The picture is a placeholder and draws none of the artboard's layers, unlike Sketch,
        // which renders the artboard's real content. The "fixed" kind is only a bar a tenth of the
        // height tall. Every other kind is the background colour with four bars, each narrower
        // than the last, in a hue taken from the low byte of the id's hash code.
        if ("fixed".equals(kind)) {
            // fixed layers only: a bar on a transparent image
            g.setColor(accent.darker());
            g.fillRect(0, 0, width, Math.max(1, height / 10));
        } else {
            List<Float> bg = artboard.backgroundColor;
            if (bg != null && bg.size() == 4) {
                g.setColor(new Color(clamp(bg.get(0)), clamp(bg.get(1)), clamp(bg.get(2)), clamp(bg.get(3))));
            } else {
                g.setColor(Color.WHITE);
            }
            g.fillRect(0, 0, width, height);
            g.setColor(accent);
            int block = Math.max(1, height / 6);
            for (int i = 0; i < 4; i++) {
                int inset = width / 10;
                g.fillRect(inset, block * (i + 1) - block / 2, width - 2 * inset - (i * width / 12), block / 2);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static float clamp(Float f) {
        return f == null ? 1f : Math.max(0f, Math.min(1f, f));
    }

    private static int findFreePortPair() throws IOException {
        for (int attempt = 0; attempt < 50; attempt++) {
            int candidate;
            try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                candidate = first.getLocalPort();
            }
            if (candidate >= 65535) {
                continue;
            }
            try (ServerSocket a = new ServerSocket(candidate, 1, InetAddress.getByName(HOST));
                 ServerSocket b = new ServerSocket(candidate + 1, 1, InetAddress.getByName(HOST))) {
                return candidate;
            } catch (IOException busy) {
                // try another pair
            }
        }
        throw new IOException("no free port pair on " + HOST);
    }

    private class MirrorSocketServer extends WebSocketServer {
        private final CountDownLatch started;

        MirrorSocketServer(InetSocketAddress address, CountDownLatch started) {
            super(address);
            this.started = started;
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            Timber.d("stand-in: device connected from %s", connection.getRemoteSocketAddress());
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            Timber.d("stand-in: device left (%d %s)", code, reason);
        }

        @Override
        public void onMessage(WebSocket connection, String message) {
            onText(connection, message);
        }

        @Override
        public void onError(WebSocket connection, Exception ex) {
            Timber.w(ex, "stand-in websocket error");
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
