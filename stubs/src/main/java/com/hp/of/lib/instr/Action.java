// Stand-in for the controller's OpenFlow library (com.hp.of.lib.instr): an immutable action.
package com.hp.of.lib.instr;

import java.util.Objects;

public final class Action {

    private final ActionType type;
    private final Object value;
    /** Bytes of the packet to send to the controller on OUTPUT; null when not given. */
    private final Integer maxLen;

    Action(ActionType type, Object value, Integer maxLen) {
        this.type = type;
        this.value = value;
        this.maxLen = maxLen;
    }

    @Override
    public String toString() {
        return type + ":" + value + (maxLen == null ? "" : "/" + maxLen);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) {
            return false;
        }
        Action a = (Action) o;
        return a.type == type && a.value.equals(value) && Objects.equals(a.maxLen, maxLen);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value, maxLen);
    }
}
