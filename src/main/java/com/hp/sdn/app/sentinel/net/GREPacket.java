package com.hp.sdn.app.sentinel.net;

import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Gre;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.UnknownProtocol;

/**
 * A frame of a service-insertion tunnel: the outer Ethernet, IP and GRE headers and the tunnelled
 * packet (the payload).
 */
public class GREPacket {

    private final Ethernet eth;
    private final Ip ip;
    private final Gre gre;
    private final Packet payload;

    public GREPacket(Ethernet eth, Ip ip, Gre gre, Packet payload) {
        this.eth = eth;
        this.ip = ip;
        this.gre = gre;
        this.payload = payload;
    }

    /** Reads a whole frame; the GRE payload is decoded as a packet of its own (empty when none). */
    public static GREPacket decode(byte[] frame) {
        Packet outer = Codec.decode(frame);
        if (!outer.hasAll(ProtocolId.ETHERNET, ProtocolId.IP, ProtocolId.GRE)) {
            throw new IllegalArgumentException("Not a GRE frame: " + outer.toDebugString());
        }
        UnknownProtocol inner = (UnknownProtocol) outer.get(ProtocolId.UNKNOWN);
        return new GREPacket((Ethernet) outer.get(ProtocolId.ETHERNET), (Ip) outer.get(ProtocolId.IP),
                (Gre) outer.get(ProtocolId.GRE), Codec.decode(inner == null ? new byte[0] : inner.data()));
    }

    /** The frame with these outer headers around {@code packet}. */
    public byte[] encode(Packet packet) {
        return Codec.encode(new Packet(eth, ip, gre, new UnknownProtocol(Codec.encode(packet))));
    }

    public Ip getIp() {
        return ip;
    }

    public Packet getPayload() {
        return payload;
    }
}
