/*
 * Lists the kinds of artboard image files, each carrying its raw text, which getValue also returns
 * as a CustomScalar.
 */
package com.zalbemex.crystal.type;

/**
 * Kinds of the image files Sketch Cloud keeps for an artboard.
 */
public enum FileType implements CustomScalar {
    FULL("FULL"),

    FIXED("FIXED"),

    SCROLLABLE("SCROLLABLE"),

    $UNKNOWN("$UNKNOWN");

    private final String rawValue;

    FileType(String rawValue) {
        this.rawValue = rawValue;
    }

    public String rawValue() {
        return rawValue;
    }

    @Override
    public String getValue() {
        return rawValue;
    }

    /**
     * Exact match on the raw text; unknown text or null yields $UNKNOWN instead of an exception.
     */
    public static FileType safeValueOf(String rawValue) {
        for (FileType type : values()) {
            if (type.rawValue.equals(rawValue)) {
                return type;
            }
        }
        return FileType.$UNKNOWN;
    }
}
