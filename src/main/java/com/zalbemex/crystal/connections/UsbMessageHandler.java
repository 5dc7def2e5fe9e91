/*
 * Routes each message from the USB streaming service to the matching UsbConnection method
 * according to its what code: accessory detached, connected or failed, an image downloaded, or a
 * text message. Codes not listed are passed to the default Handler behavior.
 */
package com.zalbemex.crystal.connections;

import android.os.Handler;
import android.os.Message;

public class UsbMessageHandler extends Handler {
    private final UsbConnection service;

    public UsbMessageHandler(UsbConnection service) {
        super();
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Each call runs on the looper thread this handler was created on.
        switch (msg.what) {
            case 16:
                service.onAccessoryDetached();
                break;
            case 6:
                service.onAccessoryConnected();
                break;
            case 7:
                service.onAccessoryFailed();
                break;
            case 14:
                service.handleImageDownloaded(msg);
                break;
            case 0:
                service.handleServiceMessage(msg);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
