package com.zalbemex.crystal.models;

/**
 * Image Content to receive over USB
 */
public class USBImageContent {

    /**
     * Both fields are filled from the received message. No constructor sets them.
     */
    public String id;
    public String data;
}
