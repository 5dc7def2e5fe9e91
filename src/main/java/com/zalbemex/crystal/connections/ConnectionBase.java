/*
 * Abstract base for connections. It holds a listener and a remote address for subclasses, and
 * declares sending text, sending and cancelling image requests, exporting state, connecting and
 * disconnecting for them to implement.
 */
package com.zalbemex.crystal.connections;

import com.zalbemex.crystal.ModelInterfaces.ConnectionListener;
import com.zalbemex.crystal.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;

public abstract class ConnectionBase {

    protected ConnectionListener listener;
    protected String address;

    /**
     * Sets the same field as setListener, but only subclasses and this package can call it.
     */
    protected void attachListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public abstract void sendText(String text);

    public abstract void send(ImageRequest request);

    public abstract void cancelImage(ImageRequest request);

    public abstract ExportOptions getState();

    public void setAddress(String remoteAddress) {
        this.address = remoteAddress;
    }

    public abstract void disconnect();

    abstract void connect();
}
