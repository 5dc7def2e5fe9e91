// Not a stand-in itself: the message protocol that Sketch on the Mac speaks to the app, the common part of the two
// stand-ins for it (SketchMirrorStandIn over the websocket, SketchUsbStandIn over the USB accessory framing), which
// extend it. It holds what Sketch keeps for a device (the token it hands out, the document, the selected artboard, the
// device's name, the messages and image requests the app sent), reads the app's messages, and builds Sketch's answers
// and pushes ("connected", "manifest", "current-artboard", "artboard") as JSON text; each transport sends that text
// its own way (send). It also reads which artboard and kind of image an image path names (ImageAsk).
package com.zalbemex.crystal.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import timber.log.Timber;

abstract class SketchProtocol {

    /** A message the app sent: its "type" ("" if none) and the whole JSON object. */
    static final class Received {
        final String type;
        final JsonObject tree;

        Received(String type, JsonObject tree) {
            this.type = type;
            this.tree = tree;
        }
    }

    final Gson gson = new Gson();
    private final String logName;
    private final String token;
    private final List<String> receivedMessages = new CopyOnWriteArrayList<>();
    /** What the app asked for as images (each transport notes them as it reads them). */
    final List<String> imageRequests = new CopyOnWriteArrayList<>();
    private final CountDownLatch handshakeLatch = new CountDownLatch(1);
    private volatile SketchMirrorStandIn.Document document;
    private volatile String currentArtboardId;
    private volatile String deviceName;

    /**
     * @param logName     how the transport names itself in the log
     * @param tokenPrefix what the handed-out token starts with
     */
    SketchProtocol(String logName, String tokenPrefix, SketchMirrorStandIn.Document document) {
        this.logName = logName;
        this.token = tokenPrefix + UUID.randomUUID();
        this.document = document;
    }

    /** Sends one message's text to the app, the transport's way (every client, or the one stream). */
    abstract void send(String text);

    /** The "url" a document's manifest names (where its images are served). */
    abstract String manifestUrl(SketchMirrorStandIn.Document doc);

    public String getToken() {
        return token;
    }

    public SketchMirrorStandIn.Document getDocument() {
        return document;
    }

    /** The display name the device sent in its "device-info" handshake, or null before it. */
    public String getDeviceName() {
        return deviceName;
    }

    /** Every message the app sent, oldest first (heartbeats included). */
    public List<String> getReceivedMessages() {
        return new ArrayList<>(receivedMessages);
    }

    /** Every image the app asked for (its path, over HTTP with the query), oldest first. */
    public List<String> getImageRequests() {
        return new ArrayList<>(imageRequests);
    }

    /** Waits until a device has sent "device-info" (and been answered). */
    public boolean awaitHandshake(long timeout, TimeUnit unit) throws InterruptedException {
        return handshakeLatch.await(timeout, unit);
    }

    // --- pushes (what Sketch sends on its own when the document changes) ---

    /** Resends the current document's manifest. */
    public void pushManifest() {
        send(message("manifest", manifestContent(document)));
    }

    /** Replaces the document and sends its manifest. */
    public void pushManifest(SketchMirrorStandIn.Document newDocument) {
        document = newDocument;
        pushManifest();
    }

    /** Tells the app which artboard is selected in Sketch (later handshakes name it too). */
    public void pushCurrentArtboard(String artboardId) {
        currentArtboardId = artboardId;
        send(message("current-artboard", artboardContent(artboardId)));
    }

    /** Tells the app an artboard's images changed. */
    public void pushArtboardUpdate(String artboardId) {
        send(message("artboard", artboardContent(artboardId)));
    }

    // --- the app's messages ---

    /** Notes a message from the app and reads it; null (and a log line) when it is no JSON object with a type. */
    Received read(String text) {
        receivedMessages.add(text);
        try {
            JsonObject tree = JsonParser.parseString(text).getAsJsonObject();
            return new Received(tree.has("type") ? tree.get("type").getAsString() : "", tree);
        } catch (RuntimeException e) {
            Timber.w("%s: unreadable message %s", logName, text);
            return null;
        }
    }

    /**
     * Answers "device-info" through reply: notes the device's display name, sends "connected" (the token, the device,
     * serverPort), the manifest and, if one is selected, the current artboard; then counts the handshake done.
     */
    void answerDeviceInfo(JsonObject deviceInfo, int serverPort, Consumer<String> reply) {
        JsonObject info = deviceInfo.has("content") ? deviceInfo.getAsJsonObject("content") : new JsonObject();
        deviceName = info.has("display-name") ? info.get("display-name").getAsString() : null;
        JsonObject connected = new JsonObject();
        connected.addProperty("token", token);
        connected.addProperty("device", deviceName);
        connected.addProperty("server-port", serverPort);
        reply.accept(message("connected", connected));
        reply.accept(message("manifest", manifestContent(document)));
        String selected = currentArtboardId;
        if (selected != null) {
            reply.accept(message("current-artboard", artboardContent(selected)));
        }
        handshakeLatch.countDown();
    }

    // --- Sketch's messages ---

    /** {"type": type} and nothing else (pong, heartbeat, close). */
    String bare(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return gson.toJson(message);
    }

    private String message(String type, JsonElement content) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.add("content", content);
        return gson.toJson(message);
    }

    private static JsonObject artboardContent(String artboardId) {
        JsonObject content = new JsonObject();
        content.addProperty("identifier", artboardId);
        return content;
    }

    private JsonObject manifestContent(SketchMirrorStandIn.Document doc) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("compatibilityVersion", 99);
        metadata.addProperty("sketchVersion", "70.0");
        metadata.addProperty("sketchVariant", "NONAPPSTORE");
        metadata.addProperty("sketchBuild", 100000);
        metadata.addProperty("documentVersion", 130);

        JsonObject contents = new JsonObject();
        JsonArray pages = new JsonArray();
        for (Page page : doc.pages) {
            pages.add(gson.toJsonTree(page));
        }
        contents.add("pages", pages);

        JsonObject content = new JsonObject();
        content.add("metadata", metadata);
        content.addProperty("id", doc.id);
        content.addProperty("name", doc.name);
        content.addProperty("url", manifestUrl(doc));
        content.add("contents", contents);
        content.add("flowColor", gson.toJsonTree(doc.flowColor));
        content.addProperty("fileID", doc.fileID);
        return content;
    }

    // --- image paths (the app names an image alike over both transports, as ImageRequest.buildUrl writes it) ---

    /**
     * What an image path's parts name: the first part naming one of the document's artboards (with or without an
     * extension) and the last naming a kind of image ("full", the default; "fixed"; "scrollable"). The scale each
     * transport reads its own way.
     */
    static final class ImageAsk {
        private final SketchMirrorStandIn.Document doc;
        Artboard artboard;
        String kind = "full";

        ImageAsk(SketchMirrorStandIn.Document doc) {
            this.doc = doc;
        }

        /** Reads one decoded part of the path (a path segment or a query value). */
        void note(String part) {
            String bare = stripExtension(part);
            if (artboard == null) {
                artboard = doc.findArtboard(bare);
                if (artboard == null) {
                    artboard = doc.findArtboard(part);
                }
            }
            String lower = bare.toLowerCase(Locale.ENGLISH);
            if (lower.equals("fixed") || lower.equals("full") || lower.equals("scrollable")) {
                kind = lower;
            }
        }
    }

    static String stripExtension(String part) {
        int dot = part.lastIndexOf('.');
        return dot > 0 ? part.substring(0, dot) : part;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The value read as a scale, or current when it is no number. */
    static float parseScale(String value, float current) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException notANumber) {
            return current;
        }
    }
}
