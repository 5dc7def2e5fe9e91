/*
 * Connection details made of token, device and port; Gson maps the "server-port" key to
 * server_port.
 */
package com.zalbemex.crystal.models;

import com.google.gson.annotations.SerializedName;

public class ConnectionContent {
    public String token;
    public String device;
    @SerializedName("server-port")
    public int server_port;
}
