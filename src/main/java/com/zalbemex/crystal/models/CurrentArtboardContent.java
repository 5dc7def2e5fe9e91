/*
 * Holds one artboard identifier in a public mutable field.
 */
package com.zalbemex.crystal.models;

public class CurrentArtboardContent {
    public String identifier;
}
