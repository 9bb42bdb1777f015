// Stand-in for the controller's OpenFlow library (com.hp.of.lib.match): creates match fields.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;

public final class FieldFactory {

    private FieldFactory() {
    }

    /** A field of the given type; the value must be of the type's value class. */
    public static MatchField createBasicField(ProtocolVersion pv, OxmBasicFieldType type, Object value) {
        if (!type.valueType.isInstance(value)) {
            throw new IllegalArgumentException(type + " takes a " + type.valueType.getSimpleName() + ", not " + value);
        }
        return new MatchField(type, value);
    }
}
