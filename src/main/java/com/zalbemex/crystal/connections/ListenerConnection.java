package com.zalbemex.crystal.connections;

import com.zalbemex.crystal.ModelInterfaces.ArtboardListener3;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerConnection implements ImageDownloader, ExportOptions {

    protected final List<ArtboardListener3> listeners = new ArrayList<>();

    public void addListener(ArtboardListener3 listener) {
        this.listeners.add(listener);
    }


    public abstract void connect(String remoteAddress, String project);

    public abstract void stop();

    public abstract void start();

    public abstract ConnectionState createTransport();
}
