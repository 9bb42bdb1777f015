// Stand-in for the controller's OpenFlow library (com.hp.of.lib.match): one match field and its
// value, used in a match or in a set-field action.
package com.hp.of.lib.match;

import java.util.Objects;

public final class MatchField {

    private final OxmBasicFieldType type;
    private final Object value;

    MatchField(OxmBasicFieldType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public OxmBasicFieldType getFieldType() {
        return type;
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatchField && ((MatchField) o).type == type && ((MatchField) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
