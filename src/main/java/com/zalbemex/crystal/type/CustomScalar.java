package com.zalbemex.crystal.type;

/**
 * A value of the Sketch Cloud schema read as its raw text.
 */
public interface CustomScalar {
    /**
     * The raw schema text of the value. FileType returns its rawValue here.
     */
    String getValue();
}
