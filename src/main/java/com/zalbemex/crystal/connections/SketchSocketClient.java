/*
 * Wraps a java-websocket client and forwards its lifecycle to a ConnectionListener, turning close
 * codes and socket errors into separate callbacks. Opening fires both onOpen and onUserConnected;
 * a close picks a single callback from its code and whether the remote side closed; errors reach
 * the listener only when the network or host is unreachable.
 */
package com.zalbemex.crystal.connections;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import timber.log.Timber;

import java.net.ConnectException;
import java.net.URI;

public class SketchSocketClient extends WebSocketClient {
    public interface ConnectionListener {
        void onMessage(String message);

        void onDisconnected();

        void onHeartbeatLost();

        void onOpen();

        void onServerClosed();

        void onUnreachable();

        // The names WebsocketConnection's listener overrides.
        void onUserConnected();

        void onConnectionLost();

        void onClosed();

        void onFailure();
    }

    private final ConnectionListener listener;

    public SketchSocketClient(URI serverURI, ConnectionListener listener) {
        super(serverURI);
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Timber.d("onOpen: " + handshake.getHttpStatusMessage() + " status: " + handshake.getHttpStatus());
        listener.onOpen();
        listener.onUserConnected();
    }

    @Override
    public void onMessage(String message) {
        listener.onMessage(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Timber.d("onClose code: " + code + ", reason: " + reason + ", remote: " + remote);
        // Abnormal close (1006) counts as heartbeat loss, and a normal close (1000) from the
        // remote side means the server shut down. Other non-negative codes, including a local
        // normal close, are plain disconnects. Negative codes mean the socket never opened.
        if (code == CloseFrame.ABNORMAL_CLOSE) {
            Timber.d("Heartbeat lost connection");
            listener.onHeartbeatLost();
        } else if (code == CloseFrame.NORMAL && remote) {
            Timber.d("Sketch server has been closed");
            listener.onServerClosed();
        } else if (code >= 0) {
            listener.onDisconnected();
        } else {
            // never connected (refused, timed out or unreachable)
            listener.onFailure();
        }
    }

    @Override
    public void onError(Exception ex) {
        // Any error other than the unreachable case below is only logged.
        Timber.d(ex, "onError");

        // Unreachable network or host errors are reported to the listener as unreachable.
        if (ex instanceof ConnectException
                && ex.getCause() instanceof ErrnoException
                && (((ErrnoException) ex.getCause()).errno == OsConstants.ENETUNREACH || ((ErrnoException) ex.getCause()).errno == OsConstants.EHOSTUNREACH)) {
            Timber.d("no route to host");
            listener.onUnreachable();
        }
    }
}
