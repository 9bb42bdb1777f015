// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): an immutable FLOW_MOD
// message. Equal when every field is equal.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;
import com.hp.util.ip.BigPortNumber;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public class OfmFlowMod extends OpenflowMessage {

    FlowModCommand command = FlowModCommand.ADD;
    Match match;
    long cookie;
    long cookieMask;
    int priority;
    int idleTimeout;
    int hardTimeout;
    BufferId bufferId;
    BigPortNumber outPort;
    EnumSet<FlowModFlag> flags = EnumSet.noneOf(FlowModFlag.class);
    final List<Action> actions = new ArrayList<>();
    final List<Instruction> instructions = new ArrayList<>();

    OfmFlowMod(ProtocolVersion pv) {
        super(pv, MessageType.FLOW_MOD);
    }

    OfmFlowMod(OfmFlowMod o) {
        this(o.getVersion());
        command = o.command;
        match = o.match;
        cookie = o.cookie;
        cookieMask = o.cookieMask;
        priority = o.priority;
        idleTimeout = o.idleTimeout;
        hardTimeout = o.hardTimeout;
        bufferId = o.bufferId;
        outPort = o.outPort;
        flags = EnumSet.copyOf(o.flags);
        actions.addAll(o.actions);
        instructions.addAll(o.instructions);
    }

    public FlowModCommand getCommand() {
        return command;
    }

    public Match getMatch() {
        return match;
    }

    public long getCookie() {
        return cookie;
    }

    public long getCookieMask() {
        return cookieMask;
    }

    public int getPriority() {
        return priority;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    @Override
    public String toString() {
        return super.toString() + " " + command + " prio=" + priority + " cookie=0x" + Long.toHexString(cookie)
                + (cookieMask == 0 ? "" : "/0x" + Long.toHexString(cookieMask)) + " match=" + match
                + " idle=" + idleTimeout + " hard=" + hardTimeout + " buffer=" + bufferId
                + (outPort == null ? "" : " outPort=" + outPort) + " flags=" + flags
                + (actions.isEmpty() ? "" : " actions=" + actions)
                + (instructions.isEmpty() ? "" : " instructions=" + instructions);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OfmFlowMod)) {
            return false;
        }
        OfmFlowMod f = (OfmFlowMod) o;
        return getVersion() == f.getVersion() && command == f.command && Objects.equals(match, f.match)
                && cookie == f.cookie && cookieMask == f.cookieMask && priority == f.priority
                && idleTimeout == f.idleTimeout && hardTimeout == f.hardTimeout
                && Objects.equals(bufferId, f.bufferId) && Objects.equals(outPort, f.outPort)
                && flags.equals(f.flags) && actions.equals(f.actions) && instructions.equals(f.instructions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getVersion(), command, match, cookie, priority);
    }
}
