package com.zalbemex.crystal.connections;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.connections.ConnectionMessages.WidthKeyProvider;
import com.zalbemex.crystal.models.servers.WebsocketServer;

import h.a0;
import h.c0;
import h.d0;
import h.e_2;
import h.f_2;
import h.x;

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
    private CopyOnWriteArrayList<ImageRequest> pendingImages = new CopyOnWriteArrayList<>();
    private SketchSocketClient socket;
    private boolean userConnected;
    private boolean serverReachable;
    private final x httpClient;
    private final ExportOptions state;

    public WebsocketConnection(Context context, WebsocketServer server) {
        this.context = context;
        this.server = server;
        state = new WidthKeyProvider();

        h.n dispatcher = new h.n();
        dispatcher.m(10);
        x.b_2 builder = new x.b_2();
        builder.a(new RetryInterceptor());
        builder.d(dispatcher);
        builder.e(2, TimeUnit.MINUTES);
        this.httpClient = builder.b();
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
                    WebsocketConnection.this.userConnected = true;
                }

                @Override
                public void onConnectionLost() {
                    WebsocketConnection.this.startReachabilityWait();
                }

                @Override
                public void onClosed() {
                    WebsocketConnection.this.listener.onDisconnected(null);
                }

                @Override
                public void onFailure() {
                    WebsocketConnection.this.listener.onFailure();
                    failPendingImages();
                }
            };
    private void failPendingImages() {
        for (ImageRequest pendingImage : pendingImages) {
            WebsocketConnection.this.listener.onImageFailed(
                    pendingImage.getImageId());
        }
    }

    private void downloadImage(ImageRequest request) {
        String address =
                request.getUrl(
                        server.hostname,
                        getServerPort(),
                        WebsocketConnection.this.address);
        Timber.d("Downloading: " + address);
        a0.a_2 requestBuilder = new a0.a_2();
        requestBuilder.k(address);
        requestBuilder.j(request.getImageId());
        a0 request1 = requestBuilder.a();
        File storageFile = ImageHelper.getStorageFile(context, request.getImageId());
        if (storageFile != null) {
            httpClient.b(request1)
                    .x(
                            new f_2() {
                                @Override
                                public void b(e_2 call, IOException e) {
                                    if (!call.X()) {
                                        onImageFailed(e, request);
                                    } else {
                                        Timber.d(
                                                "Image request failed because of user cancel");
                                    }
                                }

                                @Override
                                public void a(e_2 call, c0 response) {
                                    try {
                                        d0 responseBody = response.a();
                                        if (responseBody != null) {
                                            ImageHelper.writeFileAtomically(
                                                    context,
                                                    storageFile,
                                                    responseBody.a());
                                            response.close();
                                            WebsocketConnection.this.listener.onImageLoaded(
                                                    request.getImageId(),
                                                    storageFile.getAbsolutePath());
                                            Timber.w(
                                                    "Image request complete: "
                                                            + address);
                                        } else {
                                            throw new IOException(
                                                    "Empty response body");
                                        }
                                    } catch (IOException e) {
                                        if (!call.X()) {
                                            onImageFailed(e, request);
                                        } else {
                                            Timber.d(
                                                    "Image request failed because of user cancel");
                                        }
                                    }
                                }
                            });
        }
    }

    private int getServerPort() {
        return server.getPort();
    }

    private int getWebsocketPort() {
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
        if (userConnected && serverReachable) {
            pendingImages.add(request);
        } else {
            listener.onImageFailed(request.getImageId());
        }
    }

    private void onReachable() {
        if (userConnected) {
            serverReachable = true;
            socket.V();
        }
    }

    private void waitForWebsocket(WebsocketServer server) {
        InetSocketAddress address =
                new InetSocketAddress(server.hostname, getWebsocketPort());
        while (userConnected) {
            Socket testSocket = new Socket();
            try {
                Thread.sleep(1000);
                testSocket.connect(address, 2000);
            } catch (IOException e) {
                Timber.d("no websocket reachability");
                continue;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Timber.d("we can reach the websocket");
            onReachable();
            break;
        }
    }

    private void startReachabilityWait() {
        listener.onReconnecting();
        serverReachable = true;
        ThreadPools.getFixedPool().execute(reachabilityCheck);
    }

    private void retryPendingImages() {
        for (ImageRequest pendingImage : pendingImages) {
            downloadImage(pendingImage);
        }
    }

    private final Runnable reachabilityCheck;

    @Override
    public void cancelImage(ImageRequest request) {
        for (e_2 call : httpClient.o().i()) {
            if (Objects.equals(
                    call.k().h(), request.getImageId())) {
                call.cancel();
                Timber.d("successfully cancelled queued image request");
            }
        }
        for (e_2 call : httpClient.o().j()) {
            if (Objects.equals(
                    call.k().h(), request.getImageId())) {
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
            socket.w(15);
            socket.x(true);
            socket.I();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        Timber.d("disconnect");

        userConnected = false;
        failPendingImages();
        if (socket != null && socket.N()) {
            Timber.d("closing websocket");
            socket.G();
        } else {
            Timber.d("websocket already closed");
            listener.onDisconnected(null);
        }
        if (httpClient != null) {
            httpClient.o().a();
        }
    }

    @Override
    public ExportOptions getExportOptions() {
        return state;
    }

    @Override
    public void loadImage(ImageRequest request) {
        downloadImage(request);
    }

    @Override
    public void send(String outgoingString) {
        socket.X(outgoingString);
    }

    @Override
    public void update(String reason) {
        super.update(reason);
        retryPendingImages();
    }
}
