/*
 * Fixed server named USB at localhost, whose accessory field is always null.
 */
package com.zalbemex.crystal.models.servers;

import android.hardware.usb.UsbAccessory;

/**
 * Server reached over USB
 */
public class UsbServer extends BaseServer {

    public final UsbAccessory accessory = null;


    public UsbServer() {
        super("USB", "localhost");
    }
}
