// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): creates messages to build.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

public final class MessageFactory {

    private MessageFactory() {
    }

    /** A mutable FLOW_MOD (command ADD until set) or PACKET_OUT. */
    public static OpenflowMessage create(ProtocolVersion pv, MessageType type) {
        switch (type) {
            case FLOW_MOD:
                return new OfmMutableFlowMod(pv);
            case PACKET_OUT:
                return new OfmMutablePacketOut(pv);
            default:
                throw new IllegalArgumentException("Cannot create a " + type);
        }
    }

    /** A mutable FLOW_MOD with the given command. */
    public static OpenflowMessage create(ProtocolVersion pv, MessageType type, FlowModCommand command) {
        if (type != MessageType.FLOW_MOD) {
            throw new IllegalArgumentException("A command is for FLOW_MOD, not " + type);
        }
        return new OfmMutableFlowMod(pv).command(command);
    }

    /** A mutable copy of a flow mod. */
    public static OpenflowMessage mutableCopy(OfmFlowMod flowMod) {
        return new OfmMutableFlowMod(flowMod);
    }
}
