package com.zalbemex.crystal.connections;

import com.zalbemex.crystal.ModelInterfaces.ConnectionListener;
import com.zalbemex.crystal.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;

public abstract class ConnectionBase {

    protected ConnectionListener listener;
    protected String address;

    protected void attachListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public abstract void sendText(String text);

    public void send(ImageRequest request) { send((com.zalbemex.crystal.ImageRequest) request); }

    public void writePacket(ImageRequest request) { writePacket((com.zalbemex.crystal.ImageRequest) request); }

    public abstract ExportOptions getState();

    public void setAddress(String remoteAddress) {
        this.address = remoteAddress;
    }

    public abstract void connect();

    abstract void reset();

    // Every request is made as com.zalbemex.crystal.ImageRequest; transports override either name.
    public void send(com.zalbemex.crystal.ImageRequest request) {
        loadImage(request);
    }

    public void writePacket(com.zalbemex.crystal.ImageRequest request) {
        cancelImage(request);
    }

    /** Fetches the image of a request (WebsocketConnection's name for send). */
    public void loadImage(ImageRequest request) {
    }

    /** Cancels the image of a request (WebsocketConnection's name for writePacket). */
    public void cancelImage(ImageRequest request) {
    }

    /** Sends a text message (WebsocketConnection's name for sendText). */
    public void send(String text) {
    }

    /** Disconnects (WebsocketConnection's name for connect). */
    public void disconnect() {
    }

    /** The session token (WebsocketConnection's name for setAddress). */
    public void update(String address) {
        this.address = address;
    }

    public ExportOptions getExportOptions() {
        return getState();
    }
}
