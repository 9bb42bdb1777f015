/*
 * Handles each packet delivered by the transport layer as a DNS query and decides whether to
 * permit it, answer it with a forged DNS reply, or block it. processPacket branches on a mode
 * shared by all instances. SIMPLE and FULL resolve the source endpoint and its VLAN group, check
 * the first query name with the inspection service, act on the result and record a hit; NORMAL
 * permits everything; DROP answers everything. Replies are NXDOMAIN or a redirect, chosen from the
 * device's quarantine settings and sent through the transport service. Statistics counters track
 * total, normal, dropped and malicious packets.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.api.transport.PacketContext;
import com.hp.sdn.app.sentinel.api.transport.PacketListener;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPoint;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.HitData;
import com.hp.sdn.app.sentinel.bl.api.policy.PacketHandlerMode;
import com.hp.sdn.app.sentinel.bl.api.policy.PacketInspectionService;
import com.hp.sdn.app.sentinel.bl.api.policy.VlanGroupEntry;
import com.hp.sdn.app.sentinel.config.InternalProperties;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the Main Dispatcher related application (Sentinel) logic.
 */
public final  class PacketHandler implements PacketListener {

    private static final Logger LOG = LoggerFactory.getLogger(PacketHandler.class.getName());

    public static final String STAT_ENABLED_PROP = "stat.enabled";
    public static final boolean DEFAULT_STAT_ENABLED = true;
    public static final String PROP_PKT_HANDLER_MODE = "handler.mode";
    public static final String DEFAULT_MODE = "FULL";


    /**
     * Static and volatile, so any instance's property listener changes the mode for every handler,
     * and packet threads see the change without locking.
     */
    static volatile PacketHandlerMode mode = PacketHandlerMode.FULL;

    private final PacketInspectionService  pktSvc;
    private final EndPointService          endPointManager;
    private final TransportService         tsvc;
    private final DeviceManagement         deviceSvc;
    private final StatisticsService        statManager;
    /**
     * Starts false and is set only by the property listener, so per-hit statistics updates are
     * skipped until that listener has run.
     */
    private volatile boolean               statEnabled;

    PacketHandler(final PacketInspectionService  pktSvc, final EndPointService          endPointManager,
                  final TransportService         tsvc,        final DeviceManagement         devSvc,
                  final StatisticsService        statManager, final InternalProperties props)
    {
        this.pktSvc   = pktSvc;
        this.endPointManager   = endPointManager;

        this.tsvc      = tsvc;
        this.deviceSvc = devSvc;

        this.statManager = statManager;

        // On each property change both settings are reread. A missing handler.mode keeps the
        // current mode, and a missing stat.enabled means true.
        props.addChangeListener(new Proc1<InternalProperties>() {
            @Override public void call(InternalProperties props) {
                statEnabled = props.getBoolean(STAT_ENABLED_PROP, DEFAULT_STAT_ENABLED);
                PacketHandler.mode = props.getEnum(PROP_PKT_HANDLER_MODE, mode);
            }
        });
    }



    /* Top-level packet handling */
    public void processPacket(PacketContext packetContext) {
        // Counted before the mode branch, so packets that later throw, or that come from blocked
        // endpoints, are in the total but in neither the normal nor the drop count.
        statManager.incrementTotal(packetContext.ts());
        try {
            switch (mode) {
            case SIMPLE:
            case FULL: {
                Packet pkt = packetContext.decodedPacket();
                long ts = packetContext.ts();
                EndPoint ep = getEndPoint(pkt);
                VlanGroupEntry vge = pktSvc.findByVlanId(packetContext.getVlanId());
                // findEntry may already have answered or blocked the packet. A null result covers
                // quarantined or blocked endpoints, empty question lists and names with no match.
                Entry foundEntry = findEntry(packetContext, pkt, ep, vge, ts);

                //No entry means no matching entry found or ep is already quarantined or blocked
                processEntry(packetContext, pkt, ep, foundEntry);
                // Recorded for every packet in these modes, including dropped and blocked ones,
                // with a null entry when nothing matched.
                recordDNSPacket(packetContext, foundEntry, vge, ep);
                break;
            }
            case NORMAL:
                processActionNormal(packetContext);
                break;
            case DROP:
                Packet pkt = packetContext.decodedPacket();
                processActionDrop(packetContext, pkt);
                break;
            default: // Should never get here
            }

        } catch (RuntimeException t) {   // TODO deem fatal exceptions
            // Runtime failures are logged and then rethrown to the caller.
            LOG.error("Critical Error ", t);
            throw t;
        }
    }

    private Entry findEntry(final PacketContext packetContext, final Packet pkt, final EndPoint ep,
                            final VlanGroupEntry vge, final long ts)
    {
        if(ep.isQuarantined()){
            if (LOG.isDebugEnabled()) {
                LOG.debug("Endpoint - {} is quarantined", ep);
            }
            // Quarantined endpoints get a drop reply as if the name were blacklisted, so under
            // REDIRECT they are sent to the blacklist redirect IP.
            processActionDrop(packetContext, packetContext.decodedPacket(),
                    (Entry.DictionaryType.CUSTOM_BLACKLIST));
            return null;
        }
        if(ep.isBlocked()){
            if (LOG.isDebugEnabled()) {
                LOG.debug("Endpoint - {} is blocked", ep);
            }
            // Blocked endpoints get no reply; dropPackets acts only on inline OpenFlow channels
            // and does not bump the drop counter.
            dropPackets(packetContext);
            return null;
        }

        // Requires a DNS layer. Only the first question's name is checked, so a packet asking for
        // two names is judged by the first alone.
        Dns dnsPkt = (Dns) pkt.get(ProtocolId.DNS);
        Dns.Record[] queries = dnsPkt.queries();

        // A DNS packet with no questions returns null and is therefore permitted by processEntry.
        if (0 == queries.length) {  // should not happen
            if (LOG.isDebugEnabled()) {
                LOG.debug("Zero length queries received, dumping DNS packet: {}", dnsPkt.toDebugString());
            }

            return null;
        }

        String query = queries[0].name();
        return pktSvc.validateDomainName(query, vge, ts);
    }

    private void processEntry(final PacketContext packetContext, final Packet pkt, final EndPoint endPoint, final Entry foundEntry) {
        // Prevents acting twice, because findEntry has already dropped or blocked these endpoints.
        if(endPoint.isBlocked() || endPoint.isQuarantined()){
            // we already processed the packet and moved on
            return;
        }

        if(null == foundEntry){
            // not malware
            processActionNormal(packetContext);
            return;
        }

        // Greylist matches still drive actions below but do not count toward the malicious
        // counter.
        if(!(foundEntry.getDictionaryType() == Entry.DictionaryType.CUSTOM_GRAYLIST)){
            // we only want to record formal blacklisted entries here
            statManager.incrementMalicious();
        }

        // Only DROP and DROP_NOTIFY lead to a forged reply; any other action permits the query.
        switch(foundEntry.getAction()){
        case DROP:
        case DROP_NOTIFY:
            processActionDrop(packetContext, pkt, foundEntry.getDictionaryType());
            break;
        default:
            processActionNormal(packetContext);
        }
    }


    private void recordDNSPacket(final PacketContext packetContext, final Entry entry,
            final VlanGroupEntry vlanGroup,
            final EndPoint endPoint)
    {
        HitData data = new HitData(packetContext.getVlanId(), packetContext.ts(), endPoint.id(), entry, packetContext.getDataPathId());
        this.endPointManager.update(data);
        if (this.statEnabled) {
            // TODO verify this is the correct place to call the stats manager
            this.statManager.update(packetContext.ts(), shouldBeSilentlyDiscarded(entry) ? null : entry, packetContext.getVlanId(), (vlanGroup == null) ? null : vlanGroup.getName(), endPoint.id());
        }
    }

    private boolean shouldBeSilentlyDiscarded(Entry entry) {
        // graylist hits are treated as whitelisted for stats reporting
        return entry == null || entry.getDictionaryType() == Entry.DictionaryType.CUSTOM_GRAYLIST;
    }



    /**
     * Looks up the endpoint by source MAC and source IP, passing null for either one when the
     * packet lacks that layer.
     */
    private EndPoint getEndPoint(final Packet pkt) {
        MacAddress    mac = null;
        if (pkt.hasAny(ProtocolId.ETHERNET)) {
            mac = ((Ethernet) pkt.get(ProtocolId.ETHERNET)).srcAddr();
        }
        IpAddress ip = null;
        if (pkt.hasAny(ProtocolId.IP)) {
            ip = ((Ip) pkt.get(ProtocolId.IP)).srcAddr();
        }

        return this.endPointManager.getEndPoint(mac, ip);
    }

    private void processActionNormal(final PacketContext packetContext) {
        LOG.debug("Process NORMAL");
        statManager.incrementNormal();

        // Without a transport service the packet is counted but not forwarded.
        if(tsvc != null){
            // TODO do we need to differentiate between permit and resubmit ?
            tsvc.permit(packetContext);
        }
    }


    /**
     * Used by DROP mode; with no dictionary type known, redirects always use the blacklist
     * address.
     */
    private void processActionDrop(final PacketContext packetContext, final Packet pkt) {
        LOG.debug("Process DROP");
        statManager.incrementDrop();

        // The reply is built from the original query and injected in its place; without a
        // transport service only the drop counter changes.
        if(tsvc != null) {
            //TODO figure out better fine grained handling using ProtocolHandlers
            QuarantinePropsInfo qpi = this.deviceSvc.getQuarantinePropsInfo();
            switch (qpi.getResType()) {
            case NXDOMAIN   : packetContext.setResponsePacket(OFRuleUtils.dnsNxResponse(pkt, qpi.getTtl())); break;
            case REDIRECT   : packetContext.setResponsePacket(OFRuleUtils.dnsRedirectResponse(pkt, qpi.getBlackListredirectIp(), qpi.getTtl())); break;
            // Response types other than NXDOMAIN and REDIRECT fall back to an NXDOMAIN reply.
            default         : LOG.debug("Unsupported response type [{}] treated as NXDOMAIN", qpi.getResType());
                              packetContext.setResponsePacket(OFRuleUtils.dnsNxResponse(pkt, qpi.getTtl()));
            }
            tsvc.inject(packetContext);
        }
    }

    /**
     * Blocks output on the source side only for INLINE_OF channels; other channel types leave the
     * packet untouched.
     */
    private void dropPackets(final PacketContext pktCtx){
        //TODO: We should block both Egress and Ingress,may be add a
        //queryblocked attribute to Endpoint and set it to false here.
        switch (pktCtx.channelType()) {
        case INLINE_OF:
            pktCtx.srcContext().packetOut().block();
            break;
        default:
        }
    }

    /**
     * Same as the two-argument variant, except that under REDIRECT a greylist match goes to the
     * greylist redirect IP and every other type goes to the blacklist one.
     */
    private void processActionDrop(final PacketContext packetContext, final Packet pkt, Entry.DictionaryType type) {
        LOG.debug("Process DROP");
        statManager.incrementDrop();

        if(tsvc != null) {
            //TODO figure out better fine grained handling using ProtocolHandlers
            QuarantinePropsInfo qpi = this.deviceSvc.getQuarantinePropsInfo();
            switch (qpi.getResType()) {
            case NXDOMAIN   : packetContext.setResponsePacket(OFRuleUtils.dnsNxResponse(pkt, qpi.getTtl())); break;
            case REDIRECT   : if(type.equals(Entry.DictionaryType.CUSTOM_GRAYLIST)){
                packetContext.setResponsePacket(OFRuleUtils.dnsRedirectResponse(pkt, qpi.getGreyListredirectIp(), qpi.getTtl()));
                break;
            }
            packetContext.setResponsePacket(OFRuleUtils.dnsRedirectResponse(pkt, qpi.getBlackListredirectIp(), qpi.getTtl()));
            break;
            default         : LOG.debug("Unsupported response type [{}] treated as NXDOMAIN", qpi.getResType());
                              packetContext.setResponsePacket(OFRuleUtils.dnsNxResponse(pkt, qpi.getTtl()));
            }
            tsvc.inject(packetContext);
        }
    }

    @Override
    public void handlePacket(PacketContext context) {
    	// Listener entry point; all the work happens in processPacket.
    	this.processPacket(context);
    }

}
