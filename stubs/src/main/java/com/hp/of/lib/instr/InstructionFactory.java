// Stand-in for the controller's OpenFlow library (com.hp.of.lib.instr): creates instructions.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;

public final class InstructionFactory {

    private InstructionFactory() {
    }

    /** An instruction carrying actions; instructions exist from OpenFlow 1.3 on. */
    public static InstrMutableAction createMutableInstruction(ProtocolVersion pv, InstructionType type) {
        if (pv == ProtocolVersion.V_1_0) {
            throw new IllegalArgumentException("OpenFlow 1.0 has no instructions");
        }
        return new InstrMutableAction(type);
    }
}
