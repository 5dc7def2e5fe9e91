/*
 * Device-info message built only through create, which fills the default Content with the given
 * display name and uuid; challenge stays null.
 */
package com.zalbemex.crystal.models;

public class Handshake {
    private final String type = "device-info";
    private final String challenge = null;
    private final Content content;

    private Handshake() {
        content = new Content();
    }

    public static Handshake create(String displayName, String uuid) {
        Handshake handshake = new Handshake();
        handshake.content.display_name = displayName;
        handshake.content.uuid = uuid;
        return handshake;
    }
}
