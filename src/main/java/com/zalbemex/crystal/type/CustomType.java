package com.zalbemex.crystal.type;

import com.apollographql.apollo.api.ScalarType;

/**
 * The custom GraphQL scalars of the Sketch Cloud schema that the queries use.
 */
public enum CustomType implements ScalarType {
    SHORTID {
        @Override
        public String typeName() {
            // typeName must match the scalar's name in the schema exactly.
            return "ShortId";
        }

        @Override
        public String className() {
            // className is the Java type the scalar is mapped to: ShortId to Object, UUID to
            // String.
            return "java.lang.Object";
        }
    },

    UUID {
        @Override
        public String typeName() {
            return "UUID";
        }

        @Override
        public String className() {
            return "java.lang.String";
        }
    }
}
