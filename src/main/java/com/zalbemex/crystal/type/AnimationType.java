/*
 * Lists the transitions a prototype link can have; each constant's raw value is its own name, and
 * safeValueOf maps text to a constant.
 */
package com.zalbemex.crystal.type;

/**
 * Transitions of a prototype link in Sketch Cloud.
 */
public enum AnimationType {
    NONE("NONE"),

    SLIDE_FROM_LEFT("SLIDE_FROM_LEFT"),

    SLIDE_FROM_RIGHT("SLIDE_FROM_RIGHT"),

    SLIDE_FROM_TOP("SLIDE_FROM_TOP"),

    SLIDE_FROM_BOTTOM("SLIDE_FROM_BOTTOM"),

    $UNKNOWN("$UNKNOWN");

    private final String rawValue;

    AnimationType(String rawValue) {
        this.rawValue = rawValue;
    }

    public String rawValue() {
        return rawValue;
    }

    /**
     * Exact, case-sensitive match; any other text, including null, gives $UNKNOWN rather than
     * throwing the way valueOf does.
     */
    public static AnimationType safeValueOf(String rawValue) {
        for (AnimationType type : values()) {
            if (type.rawValue.equals(rawValue)) {
                return type;
            }
        }
        return AnimationType.$UNKNOWN;
    }
}
