/*
 * Message whose single field is the fixed type string "ping".
 */
package com.zalbemex.crystal.models;

public class Ping {
    public String type = "ping";

    public Ping() {

    }
}
