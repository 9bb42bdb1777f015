// Stand-in for the controller's OpenFlow library (com.hp.of.lib.instr): OpenFlow 1.3 instruction
// kinds.
package com.hp.of.lib.instr;

public enum InstructionType {
    APPLY_ACTIONS
}
