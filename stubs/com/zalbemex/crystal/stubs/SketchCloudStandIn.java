// Stand-in for the Sketch Cloud service (auth.sketch.cloud sign-in, graphql.sketch.cloud GraphQL API and the
// artboard image files), which cannot be reached from here. A small HTTP server on 127.0.0.1 that computes its
// answers from the documents it is given: POST /v1/signin (JSON credentials -> authToken, wrong ones refused),
// POST /api answering the operations getPages, getDocumentPages and getDocumentArtboards (paged by `after`
// cursors; UNAUTHORIZED for a private share without a valid token) and GET /files/... (PNG images it draws).
// useAsService() points SketchCloudConnection at it through the System properties crystal.sketchcloud.api and
// crystal.sketchcloud.auth.
package com.zalbemex.crystal.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class SketchCloudStandIn {
    public static final String API_PROPERTY = "crystal.sketchcloud.api";
    public static final String AUTH_PROPERTY = "crystal.sketchcloud.auth";

    /** A Sketch Cloud share: one document version, who may open it (when private), and its pages. */
    public static class Document {
        public String shortId;
        public String versionShortId;
        public String id;
        public String name;
        public boolean isPrivate;
        public String email;
        public String password;
        public List<Page> pages = new ArrayList<>();

        public static Document fromJson(String json) {
            return new Gson().fromJson(json, Document.class);
        }

        public int artboardCount() {
            int count = 0;
            for (Page page : pages) {
                count += page.artboards.size();
            }
            return count;
        }

        /** A document of pageCount pages with artboardsPerPage artboards each, every artboard linked to the next. */
        public static Document sample(String shortId, int pageCount, int artboardsPerPage) {
            Document document = new Document();
            document.shortId = shortId;
            document.name = "Sample " + shortId;
            for (int p = 0; p < pageCount; p++) {
                Page page = new Page();
                page.id = String.format("%08x-0000-4000-8000-%012x", p + 1, 0);
                page.name = "Page " + (p + 1);
                for (int a = 0; a < artboardsPerPage; a++) {
                    Artboard artboard = new Artboard();
                    artboard.id = String.format("%08x-0000-4000-8000-%012x", p + 1, a + 1);
                    artboard.name = "Artboard " + (p + 1) + "." + (a + 1);
                    artboard.backgroundColor = new double[]{(p * 37 % 10) / 10.0, (a * 53 % 10) / 10.0, 0.8, 1.0};
                    page.artboards.add(artboard);
                }
                document.pages.add(page);
            }
            List<Artboard> all = new ArrayList<>();
            for (Page page : document.pages) {
                all.addAll(page.artboards);
            }
            for (int i = 0; i < all.size(); i++) {
                Link link = new Link();
                link.name = "Next";
                if (i + 1 < all.size()) {
                    link.destinationArtboardId = all.get(i + 1).id;
                } else {
                    link.isBackAction = true;
                }
                all.get(i).links.add(link);
            }
            return document;
        }
    }

    public static class Page {
        public String id;
        public String name;
        public String slug;
        public List<Artboard> artboards = new ArrayList<>();
    }

    public static class Artboard {
        public String id;
        public String name;
        public String slug;
        public String shortId;
        public double width = 375;
        public double height = 667;
        public Double viewportWidth;
        public Double viewportHeight;
        /** File types (FULL, FIXED, ...); each is served at scale 1 and 2. */
        public List<String> files = new ArrayList<>(Collections.singletonList("FULL"));
        /** red, green, blue, alpha from 0 to 1; none when null. */
        public double[] backgroundColor;
        public List<Link> links = new ArrayList<>();
    }

    /** A prototype hotspot: a layer with a flow. */
    public static class Link {
        public String id;
        public String name;
        public double x = 16;
        public double y = 16;
        public double width = 120;
        public double height = 44;
        public boolean fixed;
        public String destinationArtboardId;
        public boolean isBackAction;
        public String animationType = "SLIDE_FROM_RIGHT";
    }

    private final Map<String, Document> documents = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Operations answered, in order, as "operationName after=cursor" (for checks of the paging). */
    public final List<String> operations = Collections.synchronizedList(new ArrayList<>());
    public int pageSize = 10;
    private HttpServer server;
    private boolean usedAsService;

    public SketchCloudStandIn(Document... documents) {
        for (Document document : documents) {
            add(document);
        }
    }

    public SketchCloudStandIn add(Document document) {
        if (document.versionShortId == null) {
            document.versionShortId = document.shortId + "v";
        }
        if (document.id == null) {
            document.id = UUID.nameUUIDFromBytes(document.shortId.getBytes(StandardCharsets.UTF_8)).toString();
        }
        int index = 0;
        for (Page page : document.pages) {
            if (page.id == null) {
                page.id = UUID.randomUUID().toString();
            }
            if (page.slug == null) {
                page.slug = page.name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            }
            for (Artboard artboard : page.artboards) {
                index++;
                if (artboard.id == null) {
                    artboard.id = UUID.randomUUID().toString();
                }
                if (artboard.slug == null) {
                    artboard.slug = artboard.name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
                }
                if (artboard.shortId == null) {
                    artboard.shortId = document.shortId + "a" + index;
                }
                int linkIndex = 0;
                for (Link link : artboard.links) {
                    linkIndex++;
                    if (link.id == null) {
                        link.id = artboard.id + "-link" + linkIndex;
                    }
                }
            }
        }
        documents.put(document.shortId, document);
        return this;
    }

    public SketchCloudStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/signin", this::signIn);
        server.createContext("/api", this::graphql);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "sketch-cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    /** Points the app's Sketch Cloud addresses (System properties) at this server. */
    public SketchCloudStandIn useAsService() {
        System.setProperty(API_PROPERTY, getApiUrl());
        System.setProperty(AUTH_PROPERTY, getBaseUrl());
        usedAsService = true;
        return this;
    }

    public void stop() {
        if (usedAsService) {
            System.clearProperty(API_PROPERTY);
            System.clearProperty(AUTH_PROPERTY);
            usedAsService = false;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getApiUrl() {
        return getBaseUrl() + "/api";
    }

    /** The share link a user enters for a document (its last path segment is the share's short id). */
    public static String shareLink(Document document) {
        return "https://www.sketch.com/s/" + document.shortId;
    }

    /** Makes every token handed out so far invalid, as when the user's session is revoked. */
    public void revokeTokens() {
        tokens.clear();
    }

    private void signIn(HttpExchange exchange) throws IOException {
        JsonObject credentials = readJson(exchange);
        String email = string(credentials, "email");
        String password = string(credentials, "password");
        for (Document document : documents.values()) {
            if (document.email != null && document.email.equals(email) && document.password != null
                    && document.password.equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, email);
                JsonObject answer = new JsonObject();
                answer.addProperty("authToken", token);
                answer.addProperty("accessToken", token);
                answer.addProperty("email", email);
                answer.addProperty("id", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString());
                answer.addProperty("name", email.split("@")[0]);
                answer.addProperty("createdAt", "2020-01-01T00:00:00Z");
                send(exchange, 200, answer);
                return;
            }
        }
        JsonObject refusal = new JsonObject();
        refusal.addProperty("error", "invalid_grant");
        refusal.addProperty("message", "Invalid email or password");
        send(exchange, 401, refusal);
    }

    private void graphql(HttpExchange exchange) throws IOException {
        JsonObject request = readJson(exchange);
        String operation = string(request, "operationName");
        JsonObject variables = request.has("variables") && request.get("variables").isJsonObject()
                ? request.getAsJsonObject("variables") : new JsonObject();
        String shortId = string(variables, "shortId");
        String after = string(variables, "after");
        operations.add(operation + " after=" + after);

        Document document = shortId != null ? documents.get(shortId) : null;
        if (document == null) {
            send(exchange, 200, error("Argument \"shortId\" has invalid value \"" + shortId + "\".", null));
            return;
        }
        // Any token that signIn handed out opens any private share here, whichever document's
        // credentials produced it; the real service shows a private share only to accounts that
        // were given access to it.
        if (document.isPrivate && !tokens.containsKey(token(exchange))) {
            send(exchange, 200, error("You are not authorized to see this share", "UNAUTHORIZED"));
            return;
        }

        JsonObject share = object("Share");
        JsonObject version = object("Version");
        JsonObject doc = object("Document");
        share.add("version", version);
        version.add("document", doc);
        if ("getPages".equals(operation)) {
            share.addProperty("id", document.id + "-share");
            share.addProperty("shortId", document.shortId);
            share.addProperty("commentsEnabled", false);
            version.addProperty("id", document.id + "-version");
            version.addProperty("shortId", document.versionShortId);
            doc.addProperty("id", document.id);
            doc.addProperty("name", document.name);
            doc.addProperty("url", shareLink(document));
            doc.addProperty("sketchVariant", "NONAPPSTORE");
            doc.addProperty("sketchVersion", "70");
            doc.addProperty("pageCount", document.pages.size());
            doc.addProperty("artboardCount", document.artboardCount());
        } else if ("getDocumentPages".equals(operation)) {
            List<JsonObject> entries = new ArrayList<>();
            for (Page page : document.pages) {
                JsonObject entry = object("Page");
                entry.addProperty("id", page.id);
                entry.addProperty("slug", page.slug);
                entry.addProperty("name", page.name);
                entries.add(entry);
            }
            JsonObject pages = slice(entries, after);
            if (pages == null) {
                send(exchange, 200, error("Invalid cursor \"" + after + "\"", "BAD_USER_INPUT"));
                return;
            }
            doc.add("pages", pages);
        } else if ("getDocumentArtboards".equals(operation)) {
            List<JsonObject> entries = new ArrayList<>();
            for (Page page : document.pages) {
                for (Artboard artboard : page.artboards) {
                    entries.add(artboardEntry(page, artboard));
                }
            }
            JsonObject artboards = slice(entries, after);
            if (artboards == null) {
                send(exchange, 200, error("Invalid cursor \"" + after + "\"", "BAD_USER_INPUT"));
                return;
            }
            doc.add("artboards", artboards);
        } else {
            send(exchange, 400, error("Unknown operation " + operation, "GRAPHQL_VALIDATION_FAILED"));
            return;
        }
        JsonObject data = new JsonObject();
        data.add("share", share);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        send(exchange, 200, answer);
    }

    /** One page of results from offset `after` (null: the start), with the cursor of the next page. */
    private JsonObject slice(List<JsonObject> entries, String after) {
        int offset = 0;
        if (after != null) {
            try {
                String decoded = new String(Base64.getDecoder().decode(after), StandardCharsets.UTF_8);
                offset = Integer.parseInt(decoded.substring(decoded.indexOf(':') + 1));
            } catch (IllegalArgumentException | IndexOutOfBoundsException error) {
                return null;
            }
            if (offset < 0 || offset > entries.size()) {
                return null;
            }
        }
        int end = Math.min(entries.size(), offset + pageSize);
        JsonObject meta = object("PageMeta");
        meta.addProperty("after", end < entries.size() ? cursor(end) : null);
        meta.addProperty("totalCount", entries.size());
        JsonArray list = new JsonArray();
        for (JsonObject entry : entries.subList(offset, end)) {
            list.add(entry);
        }
        JsonObject result = object("Connection");
        result.add("meta", meta);
        result.add("entries", list);
        return result;
    }

    private static String cursor(int offset) {
        return Base64.getEncoder().encodeToString(("arrayconnection:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject artboardEntry(Page page, Artboard artboard) {
        JsonObject entry = object("Artboard");
        entry.addProperty("id", artboard.id);
        entry.addProperty("name", artboard.name);
        entry.addProperty("slug", artboard.slug);
        entry.addProperty("width", artboard.width);
        entry.addProperty("height", artboard.height);
        entry.addProperty("shortId", artboard.shortId);
        entry.addProperty("permanentArtboardShortId", artboard.shortId);
        JsonObject pageRef = object("Page");
        pageRef.addProperty("id", page.id);
        entry.add("page", pageRef);
        JsonObject viewport = object("Viewport");
        viewport.addProperty("width", artboard.viewportWidth != null ? artboard.viewportWidth : artboard.width);
        viewport.addProperty("height", artboard.viewportHeight != null ? artboard.viewportHeight : artboard.height);
        viewport.addProperty("scale", 1.0);
        entry.add("viewport", viewport);
        JsonArray layers = new JsonArray();
        for (Link link : artboard.links) {
            JsonObject layer = object("Layer");
            JsonObject rect = object("BoundingRect");
            rect.addProperty("boundingRectWidth", link.width);
            rect.addProperty("boundingRectHeight", link.height);
            rect.addProperty("boundingRectX", link.x);
            rect.addProperty("boundingRectY", link.y);
            layer.add("boundingrect", rect);
            JsonObject flow = object("Flow");
            flow.addProperty("destinationArtboardId", link.destinationArtboardId);
            flow.addProperty("isBackAction", link.isBackAction);
            flow.addProperty("maintainScrollPosition", false);
            flow.addProperty("animationType", link.animationType);
            flow.addProperty("id", link.id + "-flow");
            layer.add("flow", flow);
            layer.addProperty("id", link.id);
            layer.addProperty("isFixedToViewport", link.fixed);
            layer.addProperty("name", link.name);
            layers.add(layer);
        }
        entry.add("layers", layers);
        JsonArray files = new JsonArray();
        for (String type : artboard.files) {
            for (int scale = 1; scale <= 2; scale++) {
                JsonObject file = object("File");
                file.addProperty("url", getBaseUrl() + "/files/" + artboard.id + "/" + type + "@" + scale + "x.png");
                file.addProperty("type", type);
                file.addProperty("scale", scale);
                files.add(file);
            }
        }
        entry.add("files", files);
        if (artboard.backgroundColor != null) {
            JsonObject color = object("Color");
            color.addProperty("red", artboard.backgroundColor[0]);
            color.addProperty("green", artboard.backgroundColor[1]);
            color.addProperty("blue", artboard.backgroundColor[2]);
            color.addProperty("alpha", artboard.backgroundColor[3]);
            entry.add("backgroundColor", color);
        } else {
            entry.add("backgroundColor", JsonNull.INSTANCE);
        }
        return entry;
    }

    /** GET /files/{artboardId}/{TYPE}@{scale}x.png: a PNG of the artboard's size and background colour. */
    private void file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Artboard found = null;
        if (parts.length == 4) {
            for (Document document : documents.values()) {
                for (Page page : document.pages) {
                    for (Artboard artboard : page.artboards) {
                        if (artboard.id.equals(parts[2])) {
                            found = artboard;
                        }
                    }
                }
            }
        }
        if (found == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int scale = parts[3].contains("@2x") ? 2 : 1;
        int width = (int) Math.max(1, Math.min(2048, Math.round(found.width * scale)));
        int height = (int) Math.max(1, Math.min(2048, Math.round(found.height * scale)));
        double[] color = found.backgroundColor != null ? found.backgroundColor : new double[]{1, 1, 1, 1};
        byte[] png = drawPng(width, height, color, parts[3].startsWith("FIXED"));
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(png);
        }
    }

    /** Draws the background colour with a darker frame and diagonal stripe (a band at the top for FIXED files). */
    static byte[] drawPng(int width, int height, double[] color, boolean fixed) throws IOException {
        int r = (int) Math.round(color[0] * 255);
        int g = (int) Math.round(color[1] * 255);
        int b = (int) Math.round(color[2] * 255);
        int border = Math.max(2, Math.min(width, height) / 40);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean dark = x < border || y < border || x >= width - border || y >= height - border
                            || Math.abs(x * height / width - y) < border || (fixed && y < height / 8);
                    row[1 + x * 3] = (byte) (dark ? r / 2 : r);
                    row[2 + x * 3] = (byte) (dark ? g / 2 : g);
                    row[3 + x * 3] = (byte) (dark ? b / 2 : b);
                }
                deflater.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static JsonObject object(String typename) {
        JsonObject object = new JsonObject();
        object.addProperty("__typename", typename);
        return object;
    }

    /** A GraphQL answer with one error; with a code, the error is on the share (path ["share"]). */
    private static JsonObject error(String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        if (code != null) {
            JsonArray path = new JsonArray();
            path.add("share");
            error.add("path", path);
            JsonObject extensions = new JsonObject();
            extensions.addProperty("code", code);
            error.add("extensions", extensions);
        }
        JsonObject data = new JsonObject();
        data.add("share", JsonNull.INSTANCE);
        answer.add("data", data);
        JsonArray errors = new JsonArray();
        errors.add(error);
        answer.add("errors", errors);
        return answer;
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("token ")) {
            return "";
        }
        return header.substring("token ".length()).trim();
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JsonElement element = JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException error) {
            return new JsonObject();
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in until killed: args [document.json] (default: a sample of 3 pages x 12 artboards). */
    public static void main(String[] args) throws IOException {
        Document document = args.length > 0
                ? Document.fromJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8))
                : Document.sample("sample", 3, 12);
        SketchCloudStandIn standIn = new SketchCloudStandIn(document).start();
        System.out.println("-D" + API_PROPERTY + "=" + standIn.getApiUrl());
        System.out.println("-D" + AUTH_PROPERTY + "=" + standIn.getBaseUrl());
        System.out.println("share link: " + shareLink(document));
    }
}
