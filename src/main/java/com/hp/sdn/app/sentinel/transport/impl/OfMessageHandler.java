/*
 * Subscribes to the controller's packet-ins between start and stop and passes each decoded DNS
 * packet to every packet listener in list order. Decoding and the DNS test run in the controller's
 * event callback; the listener calls run later as one task on the executor.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketInListener;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.sdn.app.sentinel.api.transport.PacketContext;
import com.hp.sdn.app.sentinel.api.transport.PacketListener;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;

import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the controller's DNS packet-ins and hands each, as an INLINE_OF PacketContext, to the
 * packet listeners on the given executor. Other packet-ins are left to the controller. The
 * repository is not needed here: a packet-in names its own datapath.
 */
public class OfMessageHandler {

    private static final Logger LOG = LoggerFactory.getLogger(OfMessageHandler.class.getName());

    private final Executor executor;
    private final ControllerService cs;
    private final List<PacketListener> pktListeners;

    /**
     * One instance is kept so that stop removes the same listener that start added.
     */
    private final PacketInListener packetIns = new PacketInListener() {
        @Override
        public void event(MessageContext context) {
            // Every event is cast to OfmPacketIn, and its payload is decoded into protocol layers.
            Packet pkt = Codec.decode(((OfmPacketIn) context.srcEvent().msg()).getData());
            if (!pkt.hasAll(ProtocolId.DNS)) {
                return;
            }
            final PacketContext pc = new PacketContext(context, pkt);
            // All listeners for this packet run in one task, in list order; which thread runs it
            // depends on the executor given.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (PacketListener l : pktListeners) {
                        l.handlePacket(pc);
                    }
                }
            });
        }
    };

    public OfMessageHandler(Executor executor, ControllerService cs, List<PacketListener> pktListeners,
                            CachedRepository repository) {
        this.executor = executor;
        this.cs = cs;
        this.pktListeners = pktListeners;
    }

    public void start() {
        cs.addPacketListener(packetIns);
        LOG.info("Listening for DNS packet-ins");
    }

    public void stop() {
        cs.removePacketListener(packetIns);
    }
}
