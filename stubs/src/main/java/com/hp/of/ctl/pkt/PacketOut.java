// Stand-in for the controller's packet-in processing (com.hp.of.ctl.pkt): the packet-out that
// answers a packet-in. send() sends the packet back to the switch with the added actions, once;
// after block() it is not sent.
package com.hp.of.ctl.pkt;

import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmMutablePacketOut;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.OpenflowMessage;

import java.util.function.Consumer;

public class PacketOut {

    private final OfmMutablePacketOut out;
    private final Consumer<OpenflowMessage> sender;
    private boolean done;

    PacketOut(OfmPacketIn in, Consumer<OpenflowMessage> sender) {
        out = ((OfmMutablePacketOut) MessageFactory.create(in.getVersion(), MessageType.PACKET_OUT))
                .bufferId(BufferId.NO_BUFFER).inPort(in.getInPort()).data(in.getData());
        this.sender = sender;
    }

    public synchronized void addAction(Action action) {
        out.addAction(action);
    }

    public synchronized void send() {
        if (!done) {
            done = true;
            sender.accept(out.toImmutable());
        }
    }

    public synchronized void block() {
        done = true;
    }
}
