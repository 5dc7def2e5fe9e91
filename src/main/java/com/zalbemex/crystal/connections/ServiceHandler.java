/*
 * Dispatches each incoming Message to a UsbStreamerService held through a weak reference: code 8
 * registers msg.replyTo as a client, 9 unregisters it, 4 forwards the message's Bundle to the
 * stream, and any other code goes to the base Handler.
 */
package com.zalbemex.crystal.connections;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class ServiceHandler extends Handler {

    /**
     * Weak so that queued messages don't keep the service alive; once it has been collected,
     * handleMessage drops every message, unknown codes included.
     */
    private final WeakReference<UsbStreamerService> serviceRef;

    ServiceHandler(UsbStreamerService service) {
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        Timber.d("handleMessage: " + msg.what);
        UsbStreamerService service = serviceRef.get();
        if (service != null) {
            switch (msg.what) {
                case 8:
                    service.registerClient(msg.replyTo);
                    break;
                case 9:
                    service.unregisterClient(msg.replyTo);
                    break;
                case 4:
                    Bundle data = msg.getData();
                    service.forwardToStream(data);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
