/*
 * Apollo custom scalar adapter: encode wraps any value as a raw custom value, and decode casts the
 * payload to String, so a non-string payload throws ClassCastException.
 */
package com.zalbemex.crystal.connections.adapters;

import com.apollographql.apollo.api.CustomTypeValue;

public class StringAdapter implements com.apollographql.apollo.api.CustomTypeAdapter<Object> {
    @Override
    public CustomTypeValue encode(Object value) {
        return CustomTypeValue.fromRawValue(value);
    }

    @Override
    public Object decode(CustomTypeValue value) {
        return (String) value.value;
    }
}
