/*
 * Declares nine constants naming connection lifecycle events, from connecting through errors, loss
 * and disconnect.
 */
package com.zalbemex.crystal.connections;

public enum ConnectionEvent {
    ERROR,
    BEGIN_DISCONNECT,
    CONNECTION_ESTABLISHED,
    CONNECTION_LOST,
    RECEIVE_SESSION_ID,
    DISCONNECT_COMPLETE,
    CONNECT,
    SERVER_CLOSED,
    ERROR_CANNOT_REACH_SERVER
}
