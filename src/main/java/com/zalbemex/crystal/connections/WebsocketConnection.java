/*
 * Connects to a WebsocketServer over two channels: a websocket on the server's port plus one
 * carries text and session events, and HTTP calls on the server's own port download image files
 * into local storage. Socket events are relayed to the inherited listener, and a lost connection
 * starts a pooled background task that probes the websocket port until it answers, then reconnects
 * the socket. Downloads that fail while the user is connected and the server counts as reachable
 * are queued in pendingImages and retried on the next setAddress call. Disconnect and socket
 * failure report every queued request as failed instead.
 */
package com.zalbemex.crystal.connections;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.connections.ConnectionMessages.WidthKeyProvider;
import com.zalbemex.crystal.models.servers.WebsocketServer;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class WebsocketConnection extends ConnectionBase {

    private final Context context;
    private final WebsocketServer server;
    /**
     * Copy-on-write so the drain loops can remove entries while iterating a snapshot, and OkHttp
     * callback threads can add to it at the same time.
     */
    private CopyOnWriteArrayList<ImageRequest> pendingImages = new CopyOnWriteArrayList<>();
    private SketchSocketClient socket;
    /**
     * Set true only by onUserConnected and cleared by onServerClosed and disconnect; volatile
     * because the reachability loop reads it on a pool thread.
     */
    private volatile boolean userConnected;
    /**
     * Starts false and becomes true only in onReachable, so until a lost connection has been
     * recovered, failed downloads are reported at once rather than queued.
     */
    private volatile boolean serverReachable;
    private final OkHttpClient httpClient;
    private final ExportOptions state;

    public WebsocketConnection(Context context, WebsocketServer server) {
        this.context = context;
        this.server = server;
        state = new WidthKeyProvider();

        okhttp3.Dispatcher dispatcher = new okhttp3.Dispatcher();
        // Lets up to 10 image downloads to the server host run at the same time, each passing
        // through RetryInterceptor.
        dispatcher.setMaxRequestsPerHost(10);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new RetryInterceptor());
        builder.dispatcher(dispatcher);
        builder.readTimeout(2, TimeUnit.MINUTES);
        this.httpClient = builder.build();
        // Set in the constructor because the final field is declared further down and the lambda
        // captures the server.
        reachabilityCheck = () -> waitForWebsocket(server);
    }

    private final SketchSocketClient.ConnectionListener socketListener =
            new SketchSocketClient.ConnectionListener() {

                @Override
                public void onOpen() {
                    WebsocketConnection.this.listener.onOpen();
                }

                @Override
                public void onMessage(String string) {
                    WebsocketConnection.this.listener.onMessage(string);
                }

                @Override
                public void onUserConnected() {
                    WebsocketConnection.this.listener.onUserConnected();
                    // The listener is told before the flag is set, so the flag only gates later
                    // reconnects and retry queueing.
                    WebsocketConnection.this.userConnected = true;
                }

                @Override
                public void onConnectionLost() {
                    // A lost connection is not reported as a disconnect; it starts reachability
                    // polling instead.
                    WebsocketConnection.this.startReachabilityWait();
                }

                @Override
                public void onClosed() {
                    WebsocketConnection.this.listener.onDisconnected(null);
                }

                @Override
                public void onFailure() {
                    WebsocketConnection.this.listener.onFailure();
                    // After a socket failure no retry can happen, so queued downloads are reported
                    // as failed.
                    failPendingImages();
                }

                // SketchSocketClient's own names for the events above.
                @Override
                public void onDisconnected() {
                    onClosed();
                }

                @Override
                public void onHeartbeatLost() {
                    onConnectionLost();
                }

                @Override
                public void onServerClosed() {
                    WebsocketConnection.this.userConnected = false;
                    WebsocketConnection.this.listener.onServerClosed();
                }

                @Override
                public void onUnreachable() {
                    onFailure();
                }
            };
    /**
     * Iterates a snapshot of the copy-on-write list, so removing during the loop is allowed and
     * each entry present at the start is removed and reported.
     */
    private void failPendingImages() {
        for (ImageRequest pendingImage : pendingImages) {
            pendingImages.remove(pendingImage);
            WebsocketConnection.this.listener.onImageFailed(
                    pendingImage.getImageId());
        }
    }

    /**
     * The URL is built by the request from the hostname, the HTTP port and the session address
     * held in ConnectionBase; the call is tagged with the image id so cancelImage can find it.
     */
    private void downloadImage(ImageRequest request) {
        String address =
                request.getUrl(
                        server.hostname,
                        getServerPort(),
                        WebsocketConnection.this.address);
        Timber.d("Downloading: " + address);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(address);
        requestBuilder.tag(request.getImageId());
        Request request1 = requestBuilder.build();
        File storageFile = ImageHelper.getStorageFile(context, request.getImageId());
        if (storageFile != null) {
            httpClient.newCall(request1)
                    .enqueue(
                            new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Calls cancelled by cancelImage or by disconnect's cancelAll
                                    // are only logged, never reported as failures.
                                    if (!call.isCanceled()) {
                                        onImageFailed(e, request);
                                    } else {
                                        Timber.d(
                                                "Image request failed because of user cancel");
                                    }
                                }

                                @Override
                                public void onResponse(Call call, Response response) {
                                    try {
                                        ResponseBody responseBody = response.body();
                                        if (responseBody != null) {
                                            // The body is written to the storage file before the
                                            // listener gets its path, so onImageLoaded is only
                                            // called after the write returns.
                                            ImageHelper.writeFileAtomically(
                                                    context,
                                                    storageFile,
                                                    responseBody.byteStream());
                                            response.close();
                                            WebsocketConnection.this.listener.onImageLoaded(
                                                    request.getImageId(),
                                                    storageFile.getAbsolutePath());
                                            Timber.w(
                                                    "Image request complete: "
                                                            + address);
                                        } else {
                                            // A null body becomes an IOException so it takes the
                                            // same failure path as a write error.
                                            throw new IOException(
                                                    "Empty response body");
                                        }
                                    } catch (IOException e) {
                                        response.close();
                                        if (!call.isCanceled()) {
                                            onImageFailed(e, request);
                                        } else {
                                            Timber.d(
                                                    "Image request failed because of user cancel");
                                        }
                                    }
                                }
                            });
        } else {
            // Without a storage file no call is made and the failure is reported synchronously.
            listener.onImageFailed(request.getImageId());
        }
    }

    private int getServerPort() {
        return server.getPort();
    }

    private int getWebsocketPort() {
        // The websocket listens on the port after the HTTP port, e.g. HTTP port 8080 gives
        // websocket port 8081.
        return server.getPort() + 1;
    }

    private void onImageFailed(IOException e, ImageRequest request) {
        Timber.w(
                e,
                String.format(
                        "Failed to load artboard image, isUserConnected: %s msg: %s",
                        userConnected,
                        e.getMessage()));
        FirebaseCrashlytics.getInstance().recordException(e);
        // Queues the request only when a later retry is possible; otherwise the listener hears of
        // the failure at once.
        if (userConnected && serverReachable) {
            pendingImages.add(request);
        } else {
            listener.onImageFailed(request.getImageId());
        }
    }

    private void onReachable() {
        // Runs on the pool thread; if the user disconnected during the wait nothing happens and
        // serverReachable stays false.
        if (userConnected) {
            serverReachable = true;
            socket.reconnect();
        }
    }

    private void waitForWebsocket(WebsocketServer server) {
        InetSocketAddress address =
                new InetSocketAddress(server.hostname, getWebsocketPort());
        // Sleeps one second, then tries a TCP connect with a 2000 ms timeout; a failed connect
        // loops again, and the loop ends once userConnected is false or a connect succeeds.
        while (userConnected) {
            // A fresh socket each attempt, closed in the finally block on every path, including
            // the continue after a failed connect.
            Socket testSocket = new Socket();
            try {
                Thread.sleep(1000);
                testSocket.connect(address, 2000);
            } catch (IOException e) {
                Timber.d("no websocket reachability");
                continue;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                try {
                    testSocket.close();
                } catch (IOException ignored) {
                    // nothing left to release
                }
            }
            Timber.d("we can reach the websocket");
            onReachable();
            break;
        }
    }

    private void startReachabilityWait() {
        listener.onReconnecting();
        // Cleared before the probe starts, so downloads failing during the wait are reported
        // rather than queued.
        serverReachable = false;
        ThreadPools.getFixedPool().execute(reachabilityCheck);
    }

    private void retryPendingImages() {
        // Same snapshot-removal pattern; a request that fails again may be queued again by
        // onImageFailed for the next setAddress.
        for (ImageRequest pendingImage : pendingImages) {
            pendingImages.remove(pendingImage);
            downloadImage(pendingImage);
        }
    }

    private final Runnable reachabilityCheck;

    @Override
    public void cancelImage(ImageRequest request) {
        // Queued and running calls are kept in separate dispatcher lists, so both are scanned;
        // matching on the image-id tag cancels every call for that id.
        for (Call call : httpClient.dispatcher().queuedCalls()) {
            if (Objects.equals(
                    call.request().tag(), request.getImageId())) {
                call.cancel();
                Timber.d("successfully cancelled queued image request");
            }
        }
        for (Call call : httpClient.dispatcher().runningCalls()) {
            if (Objects.equals(
                    call.request().tag(), request.getImageId())) {
                call.cancel();
                Timber.d("successfully cancelled running image request");
            }
        }
    }

    @Override
    public void connect() {
        Timber.i("connect");

        attachListener(listener);
        try {
            URI uri =
                    new URI("ws://" + server.hostname + ":" + getWebsocketPort());
            socket = new SketchSocketClient(uri, socketListener);
            // Sets the connection-lost timeout to 15 and disables Nagle's algorithm so short text
            // frames are sent without delay.
            socket.setConnectionLostTimeout(15);
            socket.setTcpNoDelay(true);
            socket.connect();
        } catch (URISyntaxException e) {
            // A malformed hostname is reported through onFailure instead of being thrown.
            e.printStackTrace();
            listener.onFailure();
        }
    }

    @Override
    public void disconnect() {
        Timber.d("disconnect");

        // Cleared first so a running reachability loop stops and later download failures are
        // reported instead of queued.
        userConnected = false;
        failPendingImages();
        // Only an open socket is closed; otherwise the listener is told of the disconnect here
        // directly.
        if (socket != null && socket.isOpen()) {
            Timber.d("closing websocket");
            socket.close();
        } else {
            Timber.d("websocket already closed");
            listener.onDisconnected(null);
        }
        if (httpClient != null) {
            // Cancels all queued and running downloads, whose callbacks then see isCanceled and
            // only log.
            httpClient.dispatcher().cancelAll();
        }
    }

    @Override
    public ExportOptions getState() {
        return state;
    }

    @Override
    public void send(ImageRequest request) {
        downloadImage(request);
    }

    @Override
    public void sendText(String outgoingString) {
        // Requires connect to have run first, since socket is only created there.
        socket.send(outgoingString);
    }

    @Override
    public void setAddress(String sessionToken) {
        // The address is updated before the retry so re-issued downloads build their URLs with the
        // new session address.
        super.setAddress(sessionToken);
        retryPendingImages();
    }
}
