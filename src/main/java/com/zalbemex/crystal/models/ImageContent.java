/*
 * Pairs an artboard id with a string data payload in public fields.
 */
package com.zalbemex.crystal.models;

public class ImageContent {
    public String artboard_id;
    public String data;
}
