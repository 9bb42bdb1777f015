// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): a FLOW_MOD message being
// built. OpenFlow 1.0 flow mods carry actions, 1.3 flow mods carry instructions.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;
import com.hp.util.ip.BigPortNumber;

import java.util.EnumSet;

public class OfmMutableFlowMod extends OfmFlowMod {

    OfmMutableFlowMod(ProtocolVersion pv) {
        super(pv);
    }

    OfmMutableFlowMod(OfmFlowMod o) {
        super(o);
    }

    public OfmMutableFlowMod command(FlowModCommand command) {
        this.command = command;
        return this;
    }

    public OfmMutableFlowMod match(Match match) {
        this.match = match;
        return this;
    }

    public OfmMutableFlowMod cookie(long cookie) {
        this.cookie = cookie;
        return this;
    }

    public OfmMutableFlowMod cookieMask(long cookieMask) {
        if (getVersion() == ProtocolVersion.V_1_0) {
            throw new IllegalArgumentException("OpenFlow 1.0 has no cookie mask");
        }
        this.cookieMask = cookieMask;
        return this;
    }

    public OfmMutableFlowMod priority(int priority) {
        this.priority = priority;
        return this;
    }

    public OfmMutableFlowMod idleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public OfmMutableFlowMod hardTimeout(int hardTimeout) {
        this.hardTimeout = hardTimeout;
        return this;
    }

    public OfmMutableFlowMod bufferId(BufferId bufferId) {
        this.bufferId = bufferId;
        return this;
    }

    public OfmMutableFlowMod outPort(BigPortNumber outPort) {
        this.outPort = outPort;
        return this;
    }

    public OfmMutableFlowMod flowModFlags(EnumSet<FlowModFlag> flags) {
        this.flags = EnumSet.copyOf(flags);
        return this;
    }

    /** Adds an action (OpenFlow 1.0). */
    public OfmMutableFlowMod addAction(Action action) {
        if (getVersion() != ProtocolVersion.V_1_0) {
            throw new IllegalArgumentException("OpenFlow " + getVersion().toDisplayString() + " takes instructions");
        }
        actions.add(action);
        return this;
    }

    /** Adds an instruction (OpenFlow 1.3). */
    public OfmMutableFlowMod addInstruction(Instruction instruction) {
        if (getVersion() == ProtocolVersion.V_1_0) {
            throw new IllegalArgumentException("OpenFlow 1.0 takes actions");
        }
        instructions.add(instruction);
        return this;
    }

    /**
     * Unlike the library, the builder stays writable after this call and keeps no link to the
     * copy. In the library, a mutable message becomes unwritable once toImmutable is called.
     */
    public OpenflowMessage toImmutable() {
        return new OfmFlowMod(this);
    }

    public String toDebugString() {
        return toString();
    }
}
