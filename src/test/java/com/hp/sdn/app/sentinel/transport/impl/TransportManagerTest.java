/*
 * Tests the transport service end to end on two channels: packet-ins fed through the stub
 * ControllerService, and GRE frames sent over TCP to loopback port 32390 with a length prefix.
 * Every packet the service passes to its listeners lands in the packets queue registered in
 * start(). A test takes a context from the queue and either permits it, which sends the original
 * frame back out, or sets a response packet and injects it. Each test gets its own temporary data
 * directory, which is deleted after the Launcher stops.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.api.transport.PacketContext;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.metric.RankableIp;
import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Gre;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;
import com.hp.util.pkt.UnknownProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransportManagerTest {

    private static final DataPathId DPID = DataPathId.valueOf("00:00:00:00:00:00:00:01");
    private static final IpAddress SWITCH = IpAddress.valueOf("127.0.0.2");
    private static final MacAddress CLIENT_MAC = MacAddress.valueOf("02:00:00:00:00:01");
    private static final MacAddress SERVER_MAC = MacAddress.valueOf("02:00:00:00:00:02");
    /**
     * These outer headers wrap every inner frame on the tunnel channel. Frames sent and frames
     * expected back are both built with this one template, so byte-for-byte comparisons with
     * read(peer) hold.
     */
    private static final GREPacket TUNNEL = new GREPacket(
            new Ethernet.Builder().srcAddr(SERVER_MAC).dstAddr(CLIENT_MAC).build(),
            new Ip.Builder().srcAddr(SWITCH).dstAddr(IpAddress.LOOPBACK_IPv4).build(),
            new Gre.Builder().protoType(EthernetType.valueOf(0x6558)).key(0xCAFE).build(), null);

    /**
     * The queue is unbounded and filled from the service's threads; tests poll it with a timeout
     * so a missing packet fails instead of hanging.
     */
    private final BlockingQueue<PacketContext> packets = new LinkedBlockingQueue<>();
    private Path dataDir;
    private TransportService ts;

    @Before
    public void start() throws Exception {
        dataDir = Files.createTempDirectory("sentinel");
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
        ts = Launcher.service(TransportService.class);
        ts.addPacketListener(packets::add);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Builds a DNS A query from the client to port 53. The packet-in test passes a null VLAN id,
     * and the tunnel test passes VLAN 10, which must match the pair related in CachedRepository.
     */
    private static Packet query(String name, VlanId vid) {
        return new Packet(new Ethernet.Builder().srcAddr(CLIENT_MAC).dstAddr(SERVER_MAC).vlanId(vid).build(),
                new Ip.Builder().srcAddr(IpAddress.valueOf("192.0.2.10")).dstAddr(IpAddress.valueOf("192.0.2.53")).build(),
                new Udp.Builder().srcPort(PortNumber.valueOf(40000)).dstPort(PortNumber.valueOf(53)).build(),
                new Dns.Builder().txId(7).recurDesired(true).query(name, Dns.RecordType.A).build());
    }

    private static String queried(PacketContext ctx) {
        // Reads the name of the first question from the decoded DNS layer.
        return ((Dns) ctx.decodedPacket().get(ProtocolId.DNS)).queries()[0].name();
    }

    private static void write(Socket peer, byte[] frame) throws Exception {
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // DataOutputStream writes the length as four big-endian bytes; read() undoes this framing.
        out.writeInt(frame.length);
        out.write(frame);
    }

    private static byte[] read(Socket peer) throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] frame = new byte[in.readInt()];
        // readFully blocks until the whole frame has arrived, so a frame split across TCP segments
        // still compares equal.
        in.readFully(frame);
        return frame;
    }

    @Test
    public void packetInIsPermittedOrAnsweredAsPacketOut() throws Exception {
        ControllerService cs = Launcher.service(ControllerService.class);
        // The datapath is connected at OpenFlow 1.3; deliverPacketIn and send look the datapath up
        // and would throw NotFoundException without this.
        cs.connect(new DataPathInfo(DPID, ProtocolVersion.V_1_3, SWITCH, "Example Inc.", "Switch 1", "1.0", "SN1", "s"));
        BigPortNumber port = BigPortNumber.valueOf(3);
        byte[] frame = Codec.encode(query("bad.example", null));

        cs.deliverPacketIn(DPID, port, frame);
        PacketContext ctx = packets.poll(5, TimeUnit.SECONDS);
        assertEquals(PacketContext.ChannelType.INLINE_OF, ctx.channelType());
        assertEquals(DPID, ctx.getDataPathId());
        assertEquals("bad.example", queried(ctx));
        // This permit repeats the inspection handler's. PacketOut sends at most once per
        // packet-in, so the first packet-in still yields a single packet-out.
        ts.permit(ctx);

        cs.deliverPacketIn(DPID, port, frame);
        ctx = packets.poll(5, TimeUnit.SECONDS);
        Packet answer = OFRuleUtils.dnsNxResponse(ctx.decodedPacket(), 60);
        ctx.setResponsePacket(answer);
        ts.inject(ctx);
        // This packet-in's packet-out was already sent by the inspection handler's permit, so this
        // call adds nothing.
        ctx.srcContext().packetOut().send();

        // The inspection handler, listening before this test, permits both queries (no list names
        // the domain), so the packet-in's own packet-out goes once each time.
        List<OpenflowMessage> outs = cs.sent(DPID).stream().filter(m -> m instanceof OfmPacketOut)
                .collect(Collectors.toList());
        OpenflowMessage normal = OFRuleUtils.packetOutNormal(ProtocolVersion.V_1_3, port, Port.NORMAL,
                BufferId.NO_BUFFER).data(frame).toImmutable();
        // sent() lists messages oldest first, so this checks both order and count: one normal
        // packet-out per packet-in, then the injected answer.
        assertEquals(List.of(normal, normal, OFRuleUtils.injectPacket(ctx.srcEvent(), answer)), outs);
    }

    @Test
    public void tunnelFrameIsPermittedOrAnsweredOnItsConnection() throws Exception {
        // Relating the switch address and VLAN 10 to DPID is what lets the tunnel context report
        // DPID as its datapath.
        CachedRepository.getInstance().relateIpVidToDpid(new UniformPair<>(SWITCH, 10), DPID);
        byte[] frame = TUNNEL.encode(query("bad.example", VlanId.valueOf(10)));
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), 32390)) {
            write(peer, frame);
            PacketContext ctx = packets.poll(5, TimeUnit.SECONDS);
            assertEquals(PacketContext.ChannelType.INLINE_TUNNEL, ctx.channelType());
            assertEquals(DPID, ctx.getDataPathId());
            assertEquals(10, ctx.getVlanId());
            assertEquals("bad.example", queried(ctx));
            ts.permit(ctx);
            // once for the inspection handler's permit, once for this one
            assertArrayEquals(frame, read(peer));
            assertArrayEquals(frame, read(peer));

            Packet answer = OFRuleUtils.dnsRedirectResponse(ctx.decodedPacket(), IpAddress.valueOf("192.0.2.99"), 60);
            ctx.setResponsePacket(answer);
            ts.inject(ctx);
            // The injected answer comes back on the same connection, wrapped in the same outer
            // headers.
            assertArrayEquals(TUNNEL.encode(answer), read(peer));

            List<RankableIp> ranking = ts.getRankingProvider().getTotalRankings();
            // Rankings fill in asynchronously, so this polls every 100 ms for up to 5 s. Only
            // SWITCH has sent traffic, so it ranks first.
            for (long end = System.currentTimeMillis() + 5000; ranking.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                ranking = ts.getRankingProvider().getTotalRankings();
            }
            assertEquals(SWITCH, ranking.get(0).getObject());
        }
    }

    @Test
    public void heartbeatReachesHeartBeatListenerAndHeartbeatsGoOut() throws Exception {
        BlockingQueue<GREPacket> beats = new LinkedBlockingQueue<>();
        ts.addHeartBeatListener(beats::add);
        // A frame with this Ethernet type and an opaque payload goes to heartbeat listeners rather
        // than packet listeners.
        byte[] beat = TUNNEL.encode(new Packet(new Ethernet.Builder().srcAddr(CLIENT_MAC).dstAddr(SERVER_MAC)
                .type(EthernetType.valueOf(0x88b5)).build(), new UnknownProtocol(new byte[] {1, 2, 3, 4})));
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), 32390)) {
            write(peer, beat);
            GREPacket got = beats.poll(5, TimeUnit.SECONDS);
            assertArrayEquals(new byte[] {1, 2, 3, 4}, ((UnknownProtocol) got.getPayload().get(ProtocolId.UNKNOWN)).data());
            // poll() without a timeout returns at once, so this only checks that nothing was
            // queued as an ordinary packet by now.
            assertNull(packets.poll());

            ts.getTunnelManager().send(beat, 0);
            // A frame sent through the tunnel manager reaches the connected peer unchanged.
            assertArrayEquals(beat, read(peer));
        }
    }

    @Test
    public void trafficRankingIsEmptyBeforeTheFirstTick() {
        // A newly built manager has no ranking until its first tick, and getRanking then gives an
        // empty list rather than null.
        assertEquals(List.of(), new TrafficStatsManager(60, 30, null, 0).getRanking());
    }
}
