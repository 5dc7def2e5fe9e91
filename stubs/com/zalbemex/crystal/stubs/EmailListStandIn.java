// Stand-in for the e-mail list endpoint Analytics.submitEmail posts to ("https://subscriptions.example/subscribeEmail",
// a server that cannot be had here). It runs on this machine (127.0.0.1), accepts the form POST ("email=..."),
// answers 200 and records each address it is sent. A run points the app at it through the System property
// Analytics reads: start() sets "crystal.emaillist.url" to url(); close() restores the previous value.
package com.zalbemex.crystal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class EmailListStandIn {

    /** The System property Analytics.submitEmail reads its endpoint from. */
    public static final String URL_PROPERTY = "crystal.emaillist.url";

    private static final String HOST = "127.0.0.1";
    private static final String PATH = "/subscribeEmail";

    private final List<String> addresses = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String previousUrl;

    /** Starts on a free port and points the app's e-mail list setting at it. */
    public EmailListStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        previousUrl = System.getProperty(URL_PROPERTY);
        System.setProperty(URL_PROPERTY, url());
        Timber.i("e-mail list stand-in on %s", url());
        return this;
    }

    public String url() {
        return "http://" + HOST + ":" + server.getAddress().getPort() + PATH;
    }

    /** The addresses received so far, oldest first. */
    public List<String> getAddresses() {
        return new ArrayList<>(addresses);
    }

    public void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (previousUrl == null) {
            System.clearProperty(URL_PROPERTY);
        } else {
            System.setProperty(URL_PROPERTY, previousUrl);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            String email = null;
            for (String pair : readBody(exchange.getRequestBody()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "email".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                    email = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
            if (email != null && !email.isEmpty()) {
                addresses.add(email);
                status = 200;
            } else {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
