package com.zalbemex.crystal.connections;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import k.a.a_2;

public class ServiceHandler extends Handler {

    private final WeakReference<UsbStreamerService> serviceRef;

    ServiceHandler(UsbStreamerService service) {
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        a_2.a("handleMessage: " + msg.what);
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
