package com.zalbemex.crystal.connections;

/**
 * ConnectionState under the name ServerManager uses (it has a nested ConnectionState of its own): the same
 * states, converted by name.
 */
public enum ConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    NO_CONNECTION,
    SHAKING_HANDS,
    STABLE,
    SUSPENDED,
    DISCONNECTING;

    /**
     * Converts by constant name. valueOf throws IllegalArgumentException if ConnectionState has no
     * constant of the same name, so both enums must keep matching names.
     */
    public ConnectionState toState() {
        return ConnectionState.valueOf(name());
    }
}
