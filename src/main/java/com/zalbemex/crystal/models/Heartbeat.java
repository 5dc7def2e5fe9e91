/*
 * Message whose only field names its type as "heartbeat".
 */
package com.zalbemex.crystal.models;

public class Heartbeat {
    public String type = "heartbeat";
}
