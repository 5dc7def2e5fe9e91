/*
 * Declares seven constants naming connection states, from disconnected through handshake and
 * stable to disconnecting.
 */
package com.zalbemex.crystal.connections;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    NO_CONNECTION,
    SHAKING_HANDS,
    STABLE,
    SUSPENDED,
    DISCONNECTING
}
