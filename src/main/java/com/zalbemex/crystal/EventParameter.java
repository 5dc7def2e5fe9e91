/*
 * Analytics parameter keys; toString yields the lowercase label, so concatenation prints the key,
 * not the constant.
 */
package com.zalbemex.crystal;

public enum EventParameter {

    CONNECTION_TYPE("connection_type"),
    SOURCE("source"),
    FEATURE_EXPANDED("feature_expanded"),
    ;

    private String label;

    EventParameter(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
