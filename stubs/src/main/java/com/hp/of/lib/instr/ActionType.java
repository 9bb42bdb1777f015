// Stand-in for the controller's OpenFlow library (com.hp.of.lib.instr): the action kinds the
// application uses, each with the type of value it takes.
package com.hp.of.lib.instr;

import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.match.MatchField;
import com.hp.util.ip.BigPortNumber;

public enum ActionType {
    OUTPUT(BigPortNumber.class),
    SET_FIELD(MatchField.class),
    SET_QUEUE(QueueId.class);

    final Class<?> valueType;

    ActionType(Class<?> valueType) {
        this.valueType = valueType;
    }
}
