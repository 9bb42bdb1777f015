// Stand-in for the controller's OpenFlow library (com.hp.of.lib.instr): an action-list instruction
// being built.
package com.hp.of.lib.instr;

import java.util.ArrayList;
import java.util.List;

public class InstrMutableAction {

    private final InstructionType type;
    private final List<Action> actions = new ArrayList<>();

    InstrMutableAction(InstructionType type) {
        this.type = type;
    }

    public InstrMutableAction addAction(Action action) {
        actions.add(action);
        return this;
    }

    public Instruction toImmutable() {
        return new Instruction(type, List.copyOf(actions));
    }
}
