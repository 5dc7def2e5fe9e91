/*
 * Abstract connection that serves both as an image downloader and as an export options source.
 * Listeners are kept in a copy-on-write list, so they can be iterated while others are being
 * added. The ExportOptions methods delegate to the downloader's key and scale methods, and
 * getState converts the subclass's connection state into a status.
 */
package com.zalbemex.crystal.connections;

import com.zalbemex.crystal.ModelInterfaces.ArtboardListener3;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageDownloader;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.models.Artboard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerConnection implements ImageDownloader, ExportOptions {

    protected final List<ArtboardListener3> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ArtboardListener3 listener) {
        this.listeners.add(listener);
    }


    public abstract void provideCredentials(String email, String password);

    public abstract void stop();

    public abstract void start();

    public abstract ConnectionState getConnectionState();

    /** The connection's state, under the name ServerManager reads it. */
    public ConnectionStatus getState() {
        // The mapping goes by constant name, so each ConnectionState constant needs a
        // ConnectionStatus of the same name, or valueOf throws IllegalArgumentException.
        return ConnectionStatus.valueOf(getConnectionState().name());
    }

    // ExportOptions, answered by the ImageDownloader methods.
    @Override
    public String key(ImageRequest.ImageKind kind, String identifier, float scale) {
        return getImageKey(kind, identifier, scale);
    }

    @Override
    public float scale(Artboard artboard) {
        return getArtboardScale(artboard);
    }
}
