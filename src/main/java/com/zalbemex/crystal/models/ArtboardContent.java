package com.zalbemex.crystal.models;

public class ArtboardContent {
    public String identifier;
    public Rect rect;
}
