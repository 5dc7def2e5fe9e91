package com.zalbemex.crystal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zalbemex.crystal.connections.UsbStreamerService;

import org.robolectric.Robolectric;

// Plays the part of the Android host that Robolectric leaves out: binding UsbStreamerService hands back the
// binder of the real service, as the system would.
public final class TestHost {

    public static UsbStreamerService usbService;

    private TestHost() {
    }

    static void bindUsbService(Application app) {
        usbService = Robolectric.buildService(UsbStreamerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbStreamerService.class),
                usbService.onBind(new Intent(app, UsbStreamerService.class)));
    }
}
