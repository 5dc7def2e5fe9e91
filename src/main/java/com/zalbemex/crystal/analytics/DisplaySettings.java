/*
 * Keeps in one shared instance the artboard screen's display flags, all starting true, and tells
 * every registered SettingsListener after a setter actually changes a value. Readers poll the
 * getters; listeners get only a bare onSettingsChanged and must read the getters again to learn
 * what changed.
 */
package com.zalbemex.crystal.analytics;

import com.zalbemex.crystal.ModelInterfaces.SettingsListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the artboard screen shows around the artboard: toolbar, status bar, navigation bar and the
 * artboard loading progress.
 */
public class DisplaySettings {

    private static DisplaySettings instance;

    /**
     * Copy-on-write, so a listener can add or remove listeners while notifyChanged is looping
     * without disturbing the loop.
     */
    private final CopyOnWriteArrayList<SettingsListener> listeners = new CopyOnWriteArrayList<>();

    private boolean toolbarVisible = true;
    private boolean statusBarVisible = true;
    private boolean navigationVisible = true;
    private boolean showArtboardProgress = true;

    public static DisplaySettings getInstance() {
        // Created on first use; every later call returns that same object, so every screen reads
        // and changes the same flags.
        if (instance == null) instance = new DisplaySettings();
        return instance;
    }

    public void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /**
     * Stored as visibility but read as hidden: after setStatusBarVisible(false) this returns true.
     */
    public boolean isStatusBarHidden() {
        return !statusBarVisible;
    }

    public boolean isNavigationHidden() {
        return !navigationVisible;
    }

    public boolean shouldShowArtboardProgress() {
        return showArtboardProgress;
    }

    public void setToolbarVisible(boolean visible) {
        // Setting the value it already has returns without notifying, so repeated calls with the
        // same value raise no onSettingsChanged.
        if (toolbarVisible != visible) {
            toolbarVisible = visible;
            notifyChanged();
        }
    }

    public void setStatusBarVisible(boolean visible) {
        if (statusBarVisible != visible) {
            statusBarVisible = visible;
            notifyChanged();
        }
    }

    public void setNavigationVisible(boolean visible) {
        if (navigationVisible != visible) {
            navigationVisible = visible;
            notifyChanged();
        }
    }

    private void notifyChanged() {
        for (SettingsListener listener : listeners) {
            listener.onSettingsChanged();
        }
    }
}
