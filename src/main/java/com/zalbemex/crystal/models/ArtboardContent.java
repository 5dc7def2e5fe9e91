/*
 * Pairs an identifier with an Android Rect for an artboard's content.
 */
package com.zalbemex.crystal.models;

import android.graphics.Rect;

public class ArtboardContent {
    public String identifier;
    public Rect rect;
}
