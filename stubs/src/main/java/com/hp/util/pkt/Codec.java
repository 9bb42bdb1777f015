// Stand-in for the controller's packet library (com.hp.util.pkt): reads and writes a packet as the
// bytes on the wire: Ethernet II (with an optional 802.1Q tag), IPv4 without options (header
// checksum written), UDP (no checksum written), GRE (RFC 2890) and DNS on UDP port 53 (dnsjava).
// A GRE payload is not decoded into the same packet: it is kept as an UnknownProtocol layer, to
// decode on its own; so is any payload of another type.
package com.hp.util.pkt;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Codec {

    private static final int VLAN_TAG = 0x8100;
    private static final int DNS_PORT = 53;
    private static final int GRE_CSUM = 0x8000;
    private static final int GRE_KEY = 0x2000;
    private static final int GRE_SEQ = 0x1000;

    private Codec() {
    }

    public static byte[] encode(Packet packet) {
        List<Protocol> layers = packet.layers();
        byte[] payload = new byte[0];
        try {
            for (int i = layers.size() - 1; i >= 0; i--) {
                payload = encode(layers.get(i), i + 1 < layers.size() ? layers.get(i + 1) : null, payload);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return payload;
    }

    private static byte[] encode(Protocol p, Protocol next, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (p instanceof Ethernet) {
            Ethernet e = (Ethernet) p;
            out.write(e.dstAddr().toByteArray());
            out.write(e.srcAddr().toByteArray());
            if (e.vlanId() != null) {
                out.writeShort(VLAN_TAG);
                out.writeShort(e.vlanId().toInt());
            }
            if (e.type() == null && !(next instanceof Ip)) {
                throw new IllegalArgumentException("No Ethernet type for " + next);
            }
            out.writeShort(e.type() != null ? e.type().toInt() : EthernetType.IPv4.toInt());
        } else if (p instanceof Ip) {
            out.write(ipHeader((Ip) p, next, payload.length));
        } else if (p instanceof Udp) {
            Udp u = (Udp) p;
            out.writeShort(u.srcPort().toInt());
            out.writeShort(u.dstPort().toInt());
            out.writeShort(8 + payload.length);
            out.writeShort(0);
        } else if (p instanceof Gre) {
            Gre g = (Gre) p;
            out.writeShort(g.key() != null ? GRE_KEY : 0);
            out.writeShort(g.protoType().toInt());
            if (g.key() != null) {
                out.writeInt(g.key());
            }
        } else if (p instanceof Dns) {
            out.write(((Dns) p).encode());
        } else if (p instanceof UnknownProtocol) {
            out.write(((UnknownProtocol) p).data());
        } else {
            throw new IllegalArgumentException("Cannot encode " + p.id());
        }
        out.write(payload);
        return bytes.toByteArray();
    }

    private static byte[] ipHeader(Ip ip, Protocol next, int payloadLen) {
        IpType type = ip.type() != null ? ip.type() : next instanceof Udp ? IpType.UDP
                : next instanceof Gre ? IpType.GRE : null;
        if (type == null) {
            throw new IllegalArgumentException("No IP protocol for " + next);
        }
        byte[] h = new byte[20];
        h[0] = 0x45;
        h[1] = (byte) ip.tos();
        put16(h, 2, 20 + payloadLen);
        put16(h, 4, ip.ident());
        h[8] = (byte) ip.ttl();
        h[9] = (byte) type.number();
        System.arraycopy(ipv4(ip.srcAddr()), 0, h, 12, 4);
        System.arraycopy(ipv4(ip.dstAddr()), 0, h, 16, 4);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((h[i] & 0xff) << 8) | (h[i + 1] & 0xff);
        }
        sum = (sum & 0xffff) + (sum >>> 16);
        put16(h, 10, ~(sum + (sum >>> 16)) & 0xffff);
        return h;
    }

    private static byte[] ipv4(IpAddress a) {
        if (a.getFamily() != IpAddress.Family.IPv4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + a);
        }
        return a.toByteArray();
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 8);
        b[at + 1] = (byte) v;
    }

    /** Reads an Ethernet frame; IllegalArgumentException when it is cut short or malformed. */
    public static Packet decode(byte[] frame) {
        List<Protocol> layers = new ArrayList<>();
        ByteBuffer b = ByteBuffer.wrap(frame);
        ProtocolId next = ProtocolId.ETHERNET;
        try {
            while (next != null && b.hasRemaining()) {
                ProtocolId id = next;
                next = ProtocolId.UNKNOWN;
                switch (id) {
                    case ETHERNET: {
                        Ethernet.Builder e = new Ethernet.Builder().dstAddr(mac(b)).srcAddr(mac(b));
                        int type = u16(b);
                        if (type == VLAN_TAG) {
                            e.vlanId(VlanId.valueOf(u16(b) & 0xfff));
                            type = u16(b);
                        }
                        layers.add(e.type(EthernetType.valueOf(type)).build());
                        next = type == EthernetType.IPv4.toInt() ? ProtocolId.IP : next;
                        break;
                    }
                    case IP: {
                        int at = b.position();
                        IpType type = IpType.valueOf(b.get(at + 9) & 0xff);
                        layers.add(new Ip.Builder().tos(b.get(at + 1) & 0xff).ident(b.getShort(at + 4) & 0xffff)
                                .ttl(b.get(at + 8) & 0xff).type(type).srcAddr(IpAddress.valueOf(addr(b, at + 12)))
                                .dstAddr(IpAddress.valueOf(addr(b, at + 16))).build());
                        b.limit(at + (b.getShort(at + 2) & 0xffff)).position(at + (b.get(at) & 0xf) * 4);
                        next = type.equals(IpType.UDP) ? ProtocolId.UDP : type.equals(IpType.GRE) ? ProtocolId.GRE : next;
                        break;
                    }
                    case UDP: {
                        int at = b.position();
                        Udp u = new Udp.Builder().srcPort(PortNumber.valueOf(u16(b))).dstPort(PortNumber.valueOf(u16(b)))
                                .build();
                        b.limit(at + u16(b)).position(at + 8);
                        layers.add(u);
                        next = u.srcPort().toInt() == DNS_PORT || u.dstPort().toInt() == DNS_PORT ? ProtocolId.DNS : next;
                        break;
                    }
                    case GRE: {
                        int flags = u16(b);
                        Gre.Builder g = new Gre.Builder().protoType(EthernetType.valueOf(u16(b)));
                        b.position(b.position() + ((flags & GRE_CSUM) != 0 ? 4 : 0));
                        if ((flags & GRE_KEY) != 0) {
                            g.key(b.getInt());
                        }
                        b.position(b.position() + ((flags & GRE_SEQ) != 0 ? 4 : 0));
                        layers.add(g.build());
                        break;
                    }
                    case DNS:
                        layers.add(Dns.decode(rest(b)));
                        next = null;
                        break;
                    default:
                        layers.add(new UnknownProtocol(rest(b)));
                        next = null;
                }
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException | IOException e) {
            throw new IllegalArgumentException("Cannot decode the frame at layer " + layers.size(), e);
        }
        return new Packet(layers.toArray(new Protocol[0]));
    }

    private static int u16(ByteBuffer b) {
        return b.getShort() & 0xffff;
    }

    private static MacAddress mac(ByteBuffer b) {
        byte[] m = new byte[6];
        b.get(m);
        return MacAddress.valueOf(m);
    }

    private static byte[] addr(ByteBuffer b, int at) {
        byte[] a = new byte[4];
        b.get(at, a);
        return a;
    }

    private static byte[] rest(ByteBuffer b) {
        byte[] r = new byte[b.remaining()];
        b.get(r);
        return r;
    }
}
