package com.zalbemex.crystal.models;

/**
 * Image request to send over USB
 */
public class USBImageRequest {

    /**
     * Fixed type tag on every request. Only path and id vary.
     */
    public String type = "image";
    public String path;
    public String id;


    public USBImageRequest(String path, String id) {
        this.path = path;
        this.id = id;
    }
}
