package com.zalbemex.crystal.connections.adapters;

import c.b.a.m.b_2;

public class StringAdapter implements c.b.a.m.a_2<Object> {
    @Override
    public b_2 a(Object value) {
        return b_2.a(value);
    }

    @Override
    public Object b(b_2 value) {
        return (String) value.a;
    }
}
