package com.hp.sdn.app.sentinel.transport.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.api.transport.HeartBeatListener;
import com.hp.sdn.app.sentinel.api.transport.PacketContext;
import com.hp.sdn.app.sentinel.api.transport.PacketListener;
import com.hp.sdn.app.sentinel.api.transport.RankingProvider;
import com.hp.sdn.app.sentinel.api.transport.ServiceInsertionService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service-insertion channel. It listens on the configured address and port for tunnel peers and
 * numbers each connection it accepts with the lowest number that no open connection holds (from 0),
 * so a peer that connects again after its connection dropped takes its number again. Both ways a
 * connection carries frames, each a 4-byte big-endian length followed by that many bytes of one GRE
 * frame (outer Ethernet, IPv4 and GRE headers around the tunnelled Ethernet frame). Each received
 * frame counts for its outer source address (the switch) in the connection's traffic ranking. A
 * frame whose tunnelled packet is DNS goes to the packet listeners as an INLINE_TUNNEL
 * PacketContext; any other frame is a heartbeat and goes to the heartbeat listeners. Answers go
 * back on the connection the frame came on, inside the frame's own outer headers.
 */
public class SIController implements ServiceInsertionService {

    private static final Logger LOG = LoggerFactory.getLogger(SIController.class.getName());

    private final SIControllerConfig cfg;
    private final ServerSocket server;
    private final ExecutorService ioPool = Executors.newCachedThreadPool(NamedThreadFactory.namedThreads("si-io"));
    private final ScheduledExecutorService rankingTimer =
            Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("si-ranking"));
    private final RankingProviderImpl rankingProvider = new RankingProviderImpl();
    private final Map<Integer, Socket> connections = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> received = new LinkedBlockingQueue<>();

    /** Starts listening; the configured number of workers hand frames to the listeners. */
    public SIController(SIControllerConfig cfg) throws IOException {
        this.cfg = cfg;
        server = new ServerSocket(cfg.getPort(), 50, cfg.getListenAddr().toInetAddress());
        for (int i = 0; i < cfg.getBlWorkerCount(); i++) {
            cfg.getBlExecutorService().execute(this::work);
        }
        ioPool.execute(this::accept);
    }

    public RankingProvider getRankingProvider() {
        return rankingProvider;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                int free = 0;
                while (connections.putIfAbsent(free, s) != null) {
                    free++;
                }
                int conId = free;
                LOG.info("Tunnel connection {} from {}", conId, s.getRemoteSocketAddress());
                ioPool.execute(() -> read(conId, s));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOG.error("Accepting a tunnel connection failed", e);
                }
            }
        }
    }

    private void read(int conId, Socket s) {
        TrafficStatsManager stats = new TrafficStatsManager(cfg.getSlidingWindowLenSecs(), cfg.getNumSlots(),
                rankingProvider, conId);
        stats.start(rankingTimer);
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                receive(conId, frame, stats);
            }
        } catch (IOException | RuntimeException e) {
            LOG.info("Tunnel connection {} closed: {}", conId, e.toString());
        } finally {
            stats.stop();
            rankingProvider.collectRanking(conId, List.of());
            connections.remove(conId);
        }
    }

    private void receive(int conId, byte[] frame, TrafficStats stats) {
        GREPacket grep = GREPacket.decode(frame);
        IpAddress switchIp = grep.getIp().srcAddr();
        stats.update(switchIp, 1, frame.length);
        Packet inner = grep.getPayload();
        if (inner.hasAll(ProtocolId.DNS)) {
            VlanId vid = ((Ethernet) inner.get(ProtocolId.ETHERNET)).vlanId();
            DataPathId dpid = cfg.getRepository().getDataPathIdForIpVid(
                    new UniformPair<>(switchIp, vid == null ? 0 : vid.toInt()));
            PacketContext pc = new PacketContext(grep, conId, dpid);
            received.add(() -> {
                for (PacketListener l : cfg.getPktListeners()) {
                    l.handlePacket(pc);
                }
            });
        } else {
            received.add(() -> {
                for (HeartBeatListener l : cfg.getHeartBeatListeners()) {
                    l.handlePacket(grep);
                }
            });
        }
    }

    private void work() {
        try {
            while (true) {
                try {
                    received.take().run();
                } catch (RuntimeException e) {
                    LOG.error("A listener failed on a tunnel frame", e);
                }
            }
        } catch (InterruptedException e) {
            LOG.debug("Tunnel worker stopped");
        }
    }

    /** Sends {@code packet} to the peer of connection {@code conId} inside the outer headers of {@code grep}. */
    public void send(GREPacket grep, Packet packet, int conId) {
        send(grep.encode(packet), conId);
    }

    @Override
    public void send(byte[] frame, int conId) {
        Socket s = connections.get(conId);
        if (s == null) {
            LOG.warn("No tunnel connection {}, frame of {} bytes dropped", conId, frame.length);
            return;
        }
        try {
            synchronized (s) {
                s.getOutputStream().write(ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array());
            }
        } catch (IOException e) {
            LOG.error("Sending on tunnel connection {} failed", conId, e);
        }
    }

    /** Whether it still listens and its threads run. */
    public boolean isHealthy() {
        return !server.isClosed() && !ioPool.isShutdown() && !cfg.getBlExecutorService().isShutdown();
    }

    /** Stops listening and closes every connection. */
    public void shutdown() {
        try {
            server.close();
            for (Socket s : connections.values()) {
                s.close();
            }
        } catch (IOException e) {
            LOG.warn("Closing the tunnel sockets failed", e);
        }
        ioPool.shutdownNow();
        rankingTimer.shutdownNow();
    }
}
