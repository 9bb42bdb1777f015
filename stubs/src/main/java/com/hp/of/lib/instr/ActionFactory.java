// Stand-in for the controller's OpenFlow library (com.hp.of.lib.instr): creates actions.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;

public final class ActionFactory {

    private ActionFactory() {
    }

    /** An action of the given type; the value must be of the type's value class. */
    public static Action createAction(ProtocolVersion pv, ActionType type, Object value) {
        if (!type.valueType.isInstance(value)) {
            throw new IllegalArgumentException(type + " takes a " + type.valueType.getSimpleName() + ", not " + value);
        }
        return new Action(type, value, null);
    }

    /** An OUTPUT action sending at most {@code maxLen} bytes when the port is the controller. */
    public static Action createAction(ProtocolVersion pv, ActionType type, BigPortNumber port, int maxLen) {
        if (type != ActionType.OUTPUT) {
            throw new IllegalArgumentException("Only OUTPUT takes a length, not " + type);
        }
        return new Action(type, port, maxLen);
    }
}
