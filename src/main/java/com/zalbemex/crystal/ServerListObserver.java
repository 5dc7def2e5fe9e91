package com.zalbemex.crystal;

/**
 * Observes ConnectionManager's server list: its state (searching, loaded, Wi-Fi off) and its contents.
 */
public interface ServerListObserver {
    /**
     * State and contents are reported apart, so a state change need not mean the list changed.
     */
    void onStateChanged();

    void onServerListUpdated();
}
