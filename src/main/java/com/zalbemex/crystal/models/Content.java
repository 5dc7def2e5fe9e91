/*
 * Device description that Gson serializes under hyphenated keys. The constructor adds one default
 * Screen and sets model to "Android", and Handshake overwrites the uuid and display name.
 */
package com.zalbemex.crystal.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class Content {
    @SerializedName("user-agent")
    private final String user_agent = "Crystal";
    public String uuid = "debug";
    @SerializedName("display-name")
    public String display_name = "Crystal";
    private final List<Screen> screens = new ArrayList<>();
    public String model = null;

    public Content() {
        screens.add(new Screen());
        model = "Android";
    }
}
