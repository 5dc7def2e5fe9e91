/*
 * Wraps a network service found by discovery, taking its hostname from the service's host address.
 * Equality and hashing look only at the name, so two entries with different addresses count as
 * one.
 */
package com.zalbemex.crystal.models.servers;

import android.net.nsd.NsdServiceInfo;

import java.util.Objects;

/**
 * Represents a discovered websocket server
 */
public class WebsocketServer extends BaseServer {

    private NsdServiceInfo serviceInfo;


    public WebsocketServer(String name, NsdServiceInfo serviceInfo) {
        super(name, serviceInfo.getHost().getHostAddress());
        this.serviceInfo = serviceInfo;
    }


    /**
     * Websocket servers are equal if they have the same name
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebsocketServer that = (WebsocketServer) o;
        return Objects.equals(name, that.name);
    }


    public int getPort() {
        return serviceInfo.getPort();
    }


    public NsdServiceInfo getServiceInfo() {
        return serviceInfo;
    }


    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }


    /**
     * Matches on the discovered service name, not on the server name used by equals.
     */
    public boolean isFromService(NsdServiceInfo serviceInfo) {
        return this.serviceInfo.getServiceName().equals(serviceInfo.getServiceName());
    }


    /**
     * Replacing the service info also refreshes hostname, so the port and address both come from
     * the new service.
     */
    public void setServiceInfo(NsdServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
        this.hostname = serviceInfo.getHost().getHostAddress();
    }
}
