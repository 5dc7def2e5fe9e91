/*
 * Message with the fixed type "image" plus a session token, artboard id and artboard path, set
 * only through the constructor.
 */
package com.zalbemex.crystal.models;

public class ImageRequest {
    private String type = "image";
    private String session_token;
    private String artboard_id;
    private String artboard_path;

    public ImageRequest(String sessionToken, String artboardId, String artboardPath) {
        this.session_token = sessionToken;
        this.artboard_id = artboardId;
        this.artboard_path = artboardPath;
    }
}
