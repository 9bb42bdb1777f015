// Stand-in for the controller's OpenFlow library (com.hp.of.lib.instr): an immutable OpenFlow 1.3
// instruction with its actions.
package com.hp.of.lib.instr;

import java.util.List;
import java.util.Objects;

public class Instruction {

    private final InstructionType type;
    private final List<Action> actions;

    Instruction(InstructionType type, List<Action> actions) {
        this.type = type;
        this.actions = actions;
    }

    @Override
    public String toString() {
        return type + actions.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Instruction && ((Instruction) o).type == type && ((Instruction) o).actions.equals(actions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, actions);
    }
}
