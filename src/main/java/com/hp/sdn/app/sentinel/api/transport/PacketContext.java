package com.hp.sdn.app.sentinel.api.transport;

import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;

/**
 * One DNS packet to inspect: the channel it came in on (an OpenFlow packet-in or a frame from a
 * service-insertion tunnel connection), its decoded form, and the response to send for it.
 */
public class PacketContext {

    /** The channel a packet came in on. */
    public enum ChannelType { INLINE_OF, INLINE_TUNNEL }

    private final ChannelType channel;
    private final MessageContext srcContext;
    private final GREPacket grePacket;
    private final int conId;
    private final Packet packet;
    private final DataPathId dpid;
    private final long ts = System.currentTimeMillis();
    private volatile Packet response;

    /** A packet-in, decoded as {@code packet}. */
    public PacketContext(MessageContext srcContext, Packet packet) {
        this(ChannelType.INLINE_OF, srcContext, null, -1, packet, srcContext.srcEvent().dpid());
    }

    /** A frame from tunnel connection {@code conId}; {@code dpid} is null when the switch is unknown. */
    public PacketContext(GREPacket grePacket, int conId, DataPathId dpid) {
        this(ChannelType.INLINE_TUNNEL, null, grePacket, conId, grePacket.getPayload(), dpid);
    }

    private PacketContext(ChannelType channel, MessageContext srcContext, GREPacket grePacket, int conId,
                          Packet packet, DataPathId dpid) {
        this.channel = channel;
        this.srcContext = srcContext;
        this.grePacket = grePacket;
        this.conId = conId;
        this.packet = packet;
        this.dpid = dpid;
    }

    public ChannelType channelType() {
        return channel;
    }

    /** The packet-in's context (INLINE_OF only). */
    public MessageContext srcContext() {
        return srcContext;
    }

    /** The packet-in event (INLINE_OF only). */
    public MessageEvent srcEvent() {
        return srcContext == null ? null : srcContext.srcEvent();
    }

    /** The received GRE frame (INLINE_TUNNEL only). */
    public GREPacket getGrePacket() {
        return grePacket;
    }

    /** The tunnel connection the frame came on (INLINE_TUNNEL only). */
    public int getConId() {
        return conId;
    }

    /** The DNS packet, from its Ethernet header in. */
    public Packet decodedPacket() {
        return packet;
    }

    /** When the packet came in (epoch milliseconds). */
    public long ts() {
        return ts;
    }

    /** The VLAN of the packet's tag; 0 when untagged. */
    public int getVlanId() {
        Ethernet eth = (Ethernet) packet.get(ProtocolId.ETHERNET);
        return eth.vlanId() == null ? 0 : eth.vlanId().toInt();
    }

    public DataPathId getDataPathId() {
        return dpid;
    }

    public Packet getResponsePacket() {
        return response;
    }

    public void setResponsePacket(Packet response) {
        this.response = response;
    }
}
