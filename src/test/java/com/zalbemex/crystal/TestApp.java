package com.zalbemex.crystal;

// Robolectric runs the app as this subclass of App (its Test<Name> convention) so that the host is set up first.
public class TestApp extends App {

    @Override
    public void onCreate() {
        TestHost.bindUsbService(this);
        super.onCreate();
    }
}
