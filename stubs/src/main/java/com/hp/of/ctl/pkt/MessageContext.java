// Stand-in for the controller's packet-in processing (com.hp.of.ctl.pkt): one packet-in as the
// packet listeners see it, with the packet-out that answers it.
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.MessageEvent;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.OpenflowMessage;

import java.util.function.Consumer;

public class MessageContext {

    private final MessageEvent event;
    private final PacketOut packetOut;

    /** The packet-in {@code event}; its packet-out goes to {@code sender}. */
    public MessageContext(MessageEvent event, Consumer<OpenflowMessage> sender) {
        this.event = event;
        this.packetOut = new PacketOut((OfmPacketIn) event.msg(), sender);
    }

    public ProtocolVersion getVersion() {
        return event.negotiated();
    }

    public MessageEvent srcEvent() {
        return event;
    }

    public PacketOut packetOut() {
        return packetOut;
    }
}
