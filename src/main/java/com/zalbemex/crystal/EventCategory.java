/*
 * Analytics category names; toString yields the lowercase label rather than the constant name.
 */
package com.zalbemex.crystal;

public enum EventCategory {
    SKETCH_EVENT("sketch_event"),
    ARTBOARD_INTERACTION("artboard_interaction"),
    RATING("rating");

    private String label;

    EventCategory(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
