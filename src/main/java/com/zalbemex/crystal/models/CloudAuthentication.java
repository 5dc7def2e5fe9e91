/*
 * Login request body holding an email and password, with the grant type fixed to "password" by the
 * constructor.
 */
package com.zalbemex.crystal.models;

public class CloudAuthentication {
    public String email;
    public String password;
    public String grant_type;

    public CloudAuthentication(String email, String password) {
        this.email = email;
        this.password = password;
        this.grant_type = "password";
    }
}
