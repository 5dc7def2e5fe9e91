/*
 * Message whose only field names its type as "disconnect".
 */
package com.zalbemex.crystal.models;

public class DisconnectRequest {
    public String type = "disconnect";
}
