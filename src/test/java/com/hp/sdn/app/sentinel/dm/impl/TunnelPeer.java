package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Gre;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The switches' end of the service-insertion tunnels: a connection to SIController that loops each
 * switch's heartbeats back, every {@code every}-th one, while {@code echo} is on, and sends DNS
 * queries from hosts behind a switch.
 */
class TunnelPeer implements AutoCloseable {

    private static final MacAddress HOST = MacAddress.valueOf("02:00:00:00:00:01");

    volatile boolean echo = true;
    volatile int every = 1;
    private final Map<IpAddress, Integer> beats = new ConcurrentHashMap<>();
    private final Socket socket = new Socket(InetAddress.getLoopbackAddress(), 32390);

    TunnelPeer() throws IOException {
        Thread t = new Thread(this::loop, "tunnel-peer");
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                GREPacket gre = GREPacket.decode(frame);
                if (!gre.getPayload().hasAll(ProtocolId.DNS)
                        && beats.merge(gre.getIp().srcAddr(), 1, Integer::sum) % every == 0 && echo) {
                    send(frame);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** How many heartbeats of the switch at {@code sw} came in. */
    int beats(IpAddress sw) {
        return beats.getOrDefault(sw, 0);
    }

    synchronized void send(byte[] frame) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(frame.length);
        out.write(frame);
    }

    /** Tunnels a DNS query of a host behind the switch at {@code sw} to the controller. */
    void query(IpAddress sw) throws IOException {
        send(new GREPacket(new Ethernet.Builder().srcAddr(HOST).dstAddr(HOST).build(),
                new Ip.Builder().srcAddr(sw).dstAddr(IpAddress.LOOPBACK_IPv4).build(),
                new Gre.Builder().protoType(EthernetType.valueOf(0x6558)).key(0xCAFE).build(), null).encode(query()));
    }

    /** A DNS query frame. */
    static Packet query() {
        return new Packet(new Ethernet.Builder().srcAddr(HOST).dstAddr(HOST).build(),
                new Ip.Builder().srcAddr(IpAddress.valueOf("192.0.2.10")).dstAddr(IpAddress.valueOf("192.0.2.53")).build(),
                new Udp.Builder().srcPort(PortNumber.valueOf(40000)).dstPort(PortNumber.valueOf(53)).build(),
                new Dns.Builder().txId(7).query("example.org", Dns.RecordType.A).build());
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
