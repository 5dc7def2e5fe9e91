/*
 * Holds the fields of an authentication reply as strings: tokens, avatar links, creation time,
 * email, id and name.
 */
package com.zalbemex.crystal.models;

public class AuthenticationResponse {
    public String accessToken;
    public String authToken;
    public String avatar;
    public String avatarLarge;
    public String createdAt;
    public String email;
    public String id;
    public String name;

    @Override
    public String toString() {
        // Lists all eight fields in declaration order, each one quoted; a null field prints as
        // null.
        return "AuthenticationResponse{" +
                "accessToken='" + accessToken + '\'' +
                ", authToken='" + authToken + '\'' +
                ", avatar='" + avatar + '\'' +
                ", avatarLarge='" + avatarLarge + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", email='" + email + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
