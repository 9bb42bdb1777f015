// Stand-in for the controller's packet library (com.hp.util.pkt): writes a packet as the bytes
// sent on the wire (Ethernet II, IPv4 with header checksum, UDP without checksum, DNS without name
// compression).
package com.hp.util.pkt;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Codec {

    private static final int UDP = 17;
    private static final int CLASS_IN = 1;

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
            if (!(next instanceof Ip)) {
                throw new IllegalArgumentException("Only IP over Ethernet is encoded here");
            }
            Ethernet e = (Ethernet) p;
            out.write(e.dstAddr().toByteArray());
            out.write(e.srcAddr().toByteArray());
            out.writeShort(EthernetType.IPv4.toInt());
        } else if (p instanceof Ip) {
            out.write(ipHeader((Ip) p, next, payload.length));
        } else if (p instanceof Udp) {
            Udp u = (Udp) p;
            out.writeShort(u.srcPort().toInt());
            out.writeShort(u.dstPort().toInt());
            out.writeShort(8 + payload.length);
            out.writeShort(0);
        } else if (p instanceof Dns) {
            dns((Dns) p, out);
        } else {
            throw new IllegalArgumentException("Cannot encode " + p.id());
        }
        out.write(payload);
        return bytes.toByteArray();
    }

    private static byte[] ipHeader(Ip ip, Protocol next, int payloadLen) {
        if (!(next instanceof Udp)) {
            throw new IllegalArgumentException("Only UDP over IP is encoded here");
        }
        byte[] h = new byte[20];
        h[0] = 0x45;
        h[1] = (byte) ip.tos();
        put16(h, 2, 20 + payloadLen);
        put16(h, 4, ip.ident());
        h[8] = (byte) ip.ttl();
        h[9] = UDP;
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

    private static void dns(Dns d, DataOutputStream out) throws IOException {
        out.writeShort(d.txId());
        out.writeShort((d.response ? 0x8000 : 0) | d.opCode.ordinal() << 11 | (d.recurDesired ? 0x100 : 0)
                | (d.recurAvail ? 0x80 : 0) | d.respCode.code);
        out.writeShort(d.queries.size());
        out.writeShort(d.answers.size());
        out.writeShort(d.authorities.size());
        out.writeShort(0);
        for (Dns.Record q : d.queries) {
            name(q.name(), out);
            out.writeShort(q.type.code);
            out.writeShort(CLASS_IN);
        }
        for (List<Dns.Record> section : List.of(d.answers, d.authorities)) {
            for (Dns.Record r : section) {
                name(r.name(), out);
                out.writeShort(r.type.code);
                out.writeShort(CLASS_IN);
                out.writeInt(r.ttl);
                ByteArrayOutputStream rdata = new ByteArrayOutputStream();
                DataOutputStream rd = new DataOutputStream(rdata);
                if (r.data instanceof IpAddress) {
                    rd.write(ipv4((IpAddress) r.data));
                } else {
                    Dns.SoaData soa = (Dns.SoaData) r.data;
                    name(soa.primaryNs, rd);
                    name(soa.email, rd);
                    for (int v : new int[] {soa.serial, soa.refresh, soa.retry, soa.expiry, soa.minTtl}) {
                        rd.writeInt(v);
                    }
                }
                out.writeShort(rdata.size());
                out.write(rdata.toByteArray());
            }
        }
    }

    /** A domain name as length-prefixed labels ending in the root. */
    private static void name(String name, DataOutputStream out) throws IOException {
        for (String label : name.split("\\.")) {
            if (!label.isEmpty()) {
                byte[] b = label.getBytes(StandardCharsets.US_ASCII);
                out.writeByte(b.length);
                out.write(b);
            }
        }
        out.writeByte(0);
    }
}
