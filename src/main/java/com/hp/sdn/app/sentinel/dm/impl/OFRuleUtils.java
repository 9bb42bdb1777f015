/*
 * Builds OpenFlow 1.0 and 1.3 flow-mod and packet-out messages for DNS inspection, client
 * blocking, ACL permits and traffic prioritization, and it forges DNS replies for intercepted
 * queries. Add and delete builders come in pairs that share cookie, match and priority, because a
 * strict delete removes only a rule whose match and priority equal those it was added with. The
 * rules are layered by the FLOW_PRIORITES values, and the switch applies the highest-priority rule
 * that matches. Intercepted query packets are turned into replies by dnsNxResponse or
 * dnsRedirectResponse, which swap addresses and ports, and injectPacket sends each reply back out
 * of the arrival port. updateACLRulesOnDpid and resetNetworkToNormal push the built messages
 * through silentSendFlowMod, which logs send failures instead of throwing, and several builders
 * return null for versions other than 1.0 and 1.3.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.MessageEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.QueueId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.match.FieldFactory;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchFactory;
import com.hp.of.lib.match.MutableMatch;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.OfmMutablePacketOut;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.Protocol;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for creating and sending FlowMod and Packet out messages for sentinel app
 */
public class OFRuleUtils {
    /**
     * Shared by every static method; the block builders log their messages here at debug level.
     */
    private static final Logger logger = LoggerFactory.getLogger (OFRuleUtils.class.getName ());
    /**
     * Cookie carried by the DNS steering rule and by both of its strict deletes, so all three name
     * the same value.
     */
    private static final long DNS_COOKIE = 0xbadbabe;
    /**
     * Cookie of the per-VLAN DNS exemption rule, set identically by its add and its delete
     * builders.
     */
    private static final long VLAN_COOKIE = 0xbbabe;
    /**
     * OpenFlow treats a zero idle or hard timeout as no expiry, so a rule given this value stays
     * on the switch until a delete removes it.
     */
    private static final int NO_TIMEOUT = 0;
    /**
     * Used by the ACL permit rules and their deletes, not by quarantine drop rules; those are
     * built by createBlockClientFlowMod with BLOCK_COOKIE.
     */
    private static final long QUAR_COOKIE = 0xcbabe;
    /**
     * Set on every drop rule from createBlockClientFlowMod, whichever priority the caller passes,
     * so BLOCK_PRIO and QUAR_BLOCK_PRIO rules share this cookie.
     */
    private static final long BLOCK_COOKIE = 0xdbabe;
    /**
     * Cookie of the prioritization rules; under 1.3 it is paired with PWL_COOKIE_MASK when these
     * rules are added and deleted.
     */
    private static final long PWL_COOKIE = 0xebabe;
    /**
     * Where this mask is applied, the whole cookie is compared, so only PWL_COOKIE flows are
     * selected (every cookie of this class ends in 0xbabe).
     */
    private static final long PWL_COOKIE_MASK = 0xFFFFFFFFFFFFFFFFL;
    
    /**
     * Primary name server field of the SOA record placed in the authority section of every
     * NXDOMAIN reply built by nxDomainResponse.
     */
    private static final String PNS = "a.gtld-servers.net";
    /**
     * Responsible-mailbox field of the same SOA record, written in DNS name form rather than as a
     * mail address.
     */
    private static final String EMAIL = "nstld.verisign-grs.com";
    /**
     * Fixed SOA serial number; it never changes between replies because the SOA is rebuilt from
     * these constants on each call.
     */
    private static final int SERNUM = 1373892002;
    /**
     * This and the next three constants are the SOA refresh, retry, expire and minimum-TTL timers,
     * all in seconds as DNS defines them.
     */
    private static final int REFRESH = 1800;
    private static final int RETRY = 900;
    private static final int EXPIRY = 604800;
    private static final int MIN_TTL = 86400;

    /**
     * OpenFlow applies the highest-priority rule that matches, so these values decide which rule
     * wins when several match. For example, a DNS query on an exempt VLAN matches the VLAN rule at
     * 50500 and the DNS rule at 50300, so 50500 wins and the query is forwarded normally. A
     * blocked client's query matches BLOCK_PRIO at 50400 first and is dropped before the DNS rule
     * can steer it.
     */
    public enum FLOW_PRIORITES {

        NORM_PRIO (1),
        /**
         * Sits below QUAR_BLOCK_PRIO, so a quarantined client's traffic hits the drop rule at
         * 34300 rather than the prioritization rule at 34220.
         */
        PWL_PRIO (34220),
        /**
         * ACL_PRIO (34400) outranks this value. A packet from a quarantined source to an allowed
         * destination matches both the source-IP drop rule and the destination-IP permit rule, and
         * the permit wins.
         */
        QUAR_BLOCK_PRIO (34300),
        ACL_PRIO (34400),
        DNS_RULE_PRIO (50300),
        BLOCK_PRIO (50400),
        VLAN_RULE_PRIO (50500);
        
        private final int priority;
        
        FLOW_PRIORITES (int priority) {
            this.priority = priority;
        }
        public int getValue () {
            return priority;
        }
    }

    /**
     * Selects which address field receives domainIp in the PWL builders. Covering both directions
     * of a domain's traffic takes two rules, one built with each value.
     */
    public enum PWL_TRAFFIC_TYPE {
        UPSTREAM,
        DOWNSTREAM;
    }
    
    /**
     * Creates the dns flow mod. After pushing this flow rule into the network, switches send dns queries
     * out of the given port.
     * @param pv
     * @param port
     * @return the flow mod, or null for an unsupported protocol version
     */
    @SuppressWarnings ("null")
    public static OfmMutableFlowMod createDnsFlowMod (final ProtocolVersion pv, final BigPortNumber port) {
        // SEND_FLOW_REM makes the switch notify the controller when this rule is removed, for
        // example by the strict deletes from createDeleteDnsFlowMods.
        EnumSet<FlowModFlag> flowFlags = EnumSet.of (FlowModFlag.SEND_FLOW_REM);
        // Stays null when pv is neither 1.3 nor 1.0, and the caller then receives null.
        OfmMutableFlowMod fMod = null;
        // The match is created for pv, but each branch adds its fields with the version constant
        // that the branch has already checked.
        MutableMatch mm = MatchFactory.createMatch (pv);
        
        if (pv.equals (ProtocolVersion.V_1_3)) {
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.ADD);
            
            // OpenFlow makes eth_type IPv4 a prerequisite of IP_PROTO, and IP_PROTO UDP a
            // prerequisite of UDP_DST, so these fields must accompany the port 53 match.
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            // Match dns queries (UDP destination port 53)
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            // Zero timeouts keep the rule until it is deleted, and NO_BUFFER means the message
            // refers to no packet buffered on the switch.
            fMod.match (m)
                .idleTimeout (NO_TIMEOUT)
                .hardTimeout (NO_TIMEOUT)
                .cookie (DNS_COOKIE)
                .bufferId (BufferId.NO_BUFFER)
                .priority (FLOW_PRIORITES.DNS_RULE_PRIO.getValue ())
                .flowModFlags (flowFlags);
            
            //Add action to send packet to port
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (pv, 
                    InstructionType.APPLY_ACTIONS);
            // Under 1.3, actions must sit inside an APPLY_ACTIONS instruction; the 1.0 branch
            // attaches the same output action to the message directly.
            mutIns.addAction (ActionFactory.createAction (pv,
                    ActionType.OUTPUT, port, 0xffff));
            fMod.addInstruction (mutIns.toImmutable ());
        } else if (pv.equals (ProtocolVersion.V_1_0)) {
            // The 1.0 factory call takes no command, so ADD is set at the end of the builder chain
            // below.
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD);
            
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            Action act = ActionFactory.createAction (pv, 
                    ActionType.OUTPUT, port, 0xffff);
            
            // Same cookie, priority, timeouts and match as the 1.3 branch, so either version
            // installs an equivalent DNS steering rule.
            fMod.cookie (DNS_COOKIE)
                .priority (FLOW_PRIORITES.DNS_RULE_PRIO.getValue ())
                .bufferId (BufferId.NO_BUFFER)
                .hardTimeout (NO_TIMEOUT)
                .idleTimeout (NO_TIMEOUT)
                .match (m)
                .addAction (act)
                .command (FlowModCommand.ADD)
                .flowModFlags (flowFlags);
        }
        
        return fMod;
    }

    /**
     * Create Delete flowmods to delete the dns flows.
     * @param pv
     * @return the flow mods, or null for an unsupported protocol version
     */
    @SuppressWarnings ("null")
    public static List<OfmMutableFlowMod> createDeleteDnsFlowMods (ProtocolVersion pv) {
        // A single match is built and shared by both delete messages, because the two targets
        // differ only in priority.
        MutableMatch mm = MatchFactory.createMatch (pv);
        List<OfmMutableFlowMod> fMods = new ArrayList<OfmMutableFlowMod> ();
        
        if (pv.equals (ProtocolVersion.V_1_3)) {
            // A strict delete removes only a rule whose match and priority are identical, so each
            // priority needs its own message. The first targets DNS_RULE_PRIO (50300), the rule
            // createDnsFlowMod adds, and the second targets 50301.
            OfmMutableFlowMod pingMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT); 
            OfmMutableFlowMod pongMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT); 
            
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            // Match dns queries (UDP destination port 53)
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            // Port.ANY on outPort means the delete does not filter on the rule's output port, so
            // the rule goes whatever port createDnsFlowMod was given.
            pingMod.match (m)
                .priority (FLOW_PRIORITES.DNS_RULE_PRIO.getValue ())
                .idleTimeout (NO_TIMEOUT)
                .cookie (DNS_COOKIE)
                .bufferId (BufferId.NO_BUFFER)
                .outPort (Port.ANY);
            fMods.add (pingMod);
            
            pongMod.match (m)
            .priority (FLOW_PRIORITES.DNS_RULE_PRIO.getValue () + 1)
            .idleTimeout (NO_TIMEOUT)
            .cookie (DNS_COOKIE)
            .bufferId (BufferId.NO_BUFFER)
            .outPort (Port.ANY);
            fMods.add (pongMod);
        
         } else if (pv.equals (ProtocolVersion.V_1_0)) {
        
            // The 1.0 factory takes no command, so DELETE_STRICT is set at the end of each chain.
            OfmMutableFlowMod pingMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD); 
            OfmMutableFlowMod pongMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD);
            
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            
            pingMod.cookie (DNS_COOKIE)
                   .priority (FLOW_PRIORITES.DNS_RULE_PRIO.getValue ())
                   .bufferId (BufferId.NO_BUFFER)
                   .idleTimeout (NO_TIMEOUT)
                   .match (m)
                   .outPort (Port.ANY)
                   .command (FlowModCommand.DELETE_STRICT);
            fMods.add (pingMod);
            
            pongMod.cookie (DNS_COOKIE)
            .priority (FLOW_PRIORITES.DNS_RULE_PRIO.getValue () + 1)
            .bufferId (BufferId.NO_BUFFER)
            .idleTimeout (NO_TIMEOUT)
            .match (m)
            .outPort (Port.ANY)
            .command (FlowModCommand.DELETE_STRICT);
            fMods.add (pongMod);
        } else {
            // Unsupported versions give null here rather than an empty list.
            return null;
        }
        
        return fMods;
    }

    /**
     * Creates the flow mod that forwards dns traffic of the given vlan normally, at a priority above
     * the dns rule, so that the vlan's dns traffic is not sent for inspection.
     * @param pv
     * @param vlanId
     * @return the flow mod, or null for an unsupported protocol version
     */
    @SuppressWarnings("null")
    public static OfmMutableFlowMod createDisableVlanFlowMod (final ProtocolVersion pv, final int vlanId) {
        // The VLAN id wraps the int before either branch runs, and the same value goes into the
        // match.
        VlanId vid = VlanId.valueOf (vlanId);
        MutableMatch mm = MatchFactory.createMatch (pv);
        OfmMutableFlowMod fMod = null;
        // Adds a rule with the DNS match plus VLAN_VID. For vlanId 10, IPv4 UDP port 53 packets
        // tagged with VLAN 10 match at 50500, above the DNS rule at 50300, and are forwarded
        // normally instead of being steered.
        if (pv.equals (ProtocolVersion.V_1_3)) {
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.ADD);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.VLAN_VID, vid));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            fMod.match (m)
                .idleTimeout (NO_TIMEOUT)
                .hardTimeout (NO_TIMEOUT)
                .cookie (VLAN_COOKIE)
                .bufferId (BufferId.NO_BUFFER)
                .priority (FLOW_PRIORITES.VLAN_RULE_PRIO.getValue ());
            
            //Add action to send packet to port
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (pv, 
                    InstructionType.APPLY_ACTIONS);
            // Port.NORMAL hands the packet to the switch's ordinary forwarding pipeline rather
            // than to a specific port.
            mutIns.addAction (ActionFactory.createAction (pv,
                    ActionType.OUTPUT, Port.NORMAL, 0xffff));
            fMod.addInstruction (mutIns.toImmutable ());
        } else if (pv.equals (ProtocolVersion.V_1_0)) {
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD);
            
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.VLAN_VID, vid));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            Action act = ActionFactory.createAction (pv, 
                    ActionType.OUTPUT, Port.NORMAL, 0xffff);
            
            // The 1.0 rule carries the same cookie, priority and match as the 1.3 rule, so
            // createEnableVlanFlowMod can remove it under either version.
            fMod.cookie (VLAN_COOKIE)
                .priority (FLOW_PRIORITES.VLAN_RULE_PRIO.getValue ())
                .bufferId (BufferId.NO_BUFFER)
                .hardTimeout (NO_TIMEOUT)
                .idleTimeout (NO_TIMEOUT)
                .match (m)
                .addAction (act)
                .command (FlowModCommand.ADD);
        }
        
        return fMod;
    }
    
    /**
     * Removes the flow rule that forwards dns traffic of the given vlan normally, so that the vlan's
     * dns traffic is inspected again.
     * @param pv
     * @param vlanId
     * @return the flow mod, or null for an unsupported protocol version
     */
    @SuppressWarnings ("null")
    public static OfmMutableFlowMod createEnableVlanFlowMod (ProtocolVersion pv, int vlanId) {
        // The delete is strict, so the match fields and VLAN_RULE_PRIO must equal those from
        // createDisableVlanFlowMod. Calling createDisableVlanFlowMod(pv, 10) and then this method
        // with 10 removes the exemption; calling it with 20 removes nothing.
        VlanId vid = VlanId.valueOf (vlanId);
        MutableMatch mm = MatchFactory.createMatch (pv);
        OfmMutableFlowMod fMod = null;
        if (pv.equals (ProtocolVersion.V_1_3)) {
            // Instructions attached to a delete do not take part in selecting the rule, so the
            // output instruction below does not change which rule is removed.
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.VLAN_VID, vid));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            fMod.match (m)
                .idleTimeout (NO_TIMEOUT)
                .hardTimeout (NO_TIMEOUT)
                .cookie (VLAN_COOKIE)
                .bufferId (BufferId.NO_BUFFER)
                .priority (FLOW_PRIORITES.VLAN_RULE_PRIO.getValue ());
            
            //Add action to send packet to port
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (pv, 
                    InstructionType.APPLY_ACTIONS);
            mutIns.addAction (ActionFactory.createAction (pv,
                    ActionType.OUTPUT, Port.NORMAL, 0xffff));
            fMod.addInstruction (mutIns.toImmutable ());
        } else if (pv.equals (ProtocolVersion.V_1_0)) {
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD);
            
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.VLAN_VID, vid));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.IP_PROTO, IpProtocol.UDP));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.UDP_DST, PortNumber.valueOf (53)));
            Match m = mm.toImmutable ();
            
            
            // Under 1.0, selection uses the match and priority here together with the strict
            // command set last in the chain.
            fMod.cookie (VLAN_COOKIE)
                .priority (FLOW_PRIORITES.VLAN_RULE_PRIO.getValue ())
                .bufferId (BufferId.NO_BUFFER)
                .hardTimeout (NO_TIMEOUT)
                .idleTimeout (NO_TIMEOUT)
                .match (m)
                .command (FlowModCommand.DELETE_STRICT);
        }
        
        return fMod;
    }

    /**
     * Permits the client. This does not install a rule in the network.
     * This simply allows the traffic from client to destined network
     * @param msgCtx
     */
    public static void permitPacket (final MessageContext msgCtx) {
        // Works on the packet-out held by the message context and uses that context's protocol
        // version. No flow rule is installed, so only this one packet is forwarded.
        msgCtx.packetOut ().addAction (ActionFactory.createAction (msgCtx.getVersion (), ActionType.OUTPUT,
                Port.NORMAL));
        // The output action must be added before sending; an OpenFlow packet-out with no actions
        // drops the packet.
        msgCtx.packetOut ().send ();
    }

    /**
     * Creates a packet out message that sends the packet out of the port the packet in message arrived on
     * @param mevt
     * @param pkt
     * @return
     */
    public static OpenflowMessage injectPacket (MessageEvent mevt, Packet pkt) {
        // The negotiated version of the event decides both the in_port value and the message
        // encoding.
        ProtocolVersion pv = mevt.negotiated ();
        // A packet-out built by the controller uses NONE as in_port under 1.0 and CONTROLLER under
        // 1.3.
        BigPortNumber inPort = (pv == ProtocolVersion.V_1_0) ? Port.NONE : Port.CONTROLLER;
        OfmPacketIn packetIn = (OfmPacketIn) mevt.msg ();
        // Sending out of the packet-in's arrival port returns the reply toward the host that sent
        // the query.
        BigPortNumber outPort = packetIn.getInPort ();

        // With NO_BUFFER the switch has no stored packet to release, so the encoded bytes set next
        // are the entire packet.
        OfmMutablePacketOut pktOut = packetOutNormal (pv, inPort, outPort,
                BufferId.NO_BUFFER);

        // Codec serialises every layer of pkt into the packet-out data, including the swapped
        // headers built by the DNS response helpers.
        pktOut.data (Codec.encode (pkt));
        return pktOut.toImmutable ();
    }

    /**
     * Creates a packet out message
     * @param pv
     * @param inPort
     * @param outPort
     * @param bufid
     * @return
     */
    public static OfmMutablePacketOut packetOutNormal (final ProtocolVersion pv, final BigPortNumber inPort,
            final BigPortNumber outPort, BufferId bufid) {

        // Outputs to whichever outPort is passed in. injectPacket passes the packet-in's arrival
        // port, and a caller wanting normal forwarding would pass Port.NORMAL.
        Action normal = ActionFactory.createAction (pv, ActionType.OUTPUT,
                outPort);
        OfmMutablePacketOut pktOut = (OfmMutablePacketOut) MessageFactory.create (pv,
                MessageType.PACKET_OUT);

        // When bufid names a real switch buffer, the switch sends that buffered packet; with
        // NO_BUFFER the caller must supply data, as injectPacket does.
        pktOut.bufferId (bufid).inPort (inPort).addAction (normal);
        return pktOut;
    }

    /**
     * Create a Dns object that represents a Not-Found Response. Adds an authority record with the SOA of
     * the gtld servers.
     * 
     * @param request DNS object with request data
     * @param ttl time to live to be used in response
     * @return DNS object with a Nx Response
     */
    public static Dns nxDomainResponse (Dns request, int ttl) {
        // The SOA fields come only from the class constants; the caller's ttl applies to the
        // authority record, while the SOA minimum stays MIN_TTL.
        Dns.SoaData soa = new Dns.SoaData (PNS, EMAIL, SERNUM, REFRESH,
                RETRY, EXPIRY, MIN_TTL);
        // NAME_ERROR is the NXDOMAIN code. responseFor builds on the request, and the authority
        // record always names zone com, whatever name was queried.
        Dns response = new Dns.Builder ()
                .responseFor (request)
                .respCode (Dns.ResponseCode.NAME_ERROR)
                .svrRecurAvail (true)
                .authority ("com", Dns.RecordType.SOA, ttl, soa)
                .build ();
        return response;
    }

    /**
     * Construct the path objects for the dns response packet
     * @param pkt
     * @param ttl
     * @return
     */
    public static Packet dnsNxResponse (Packet pkt, int ttl) {

        // All four layers must be present; a DNS message carried over TCP, for example, lacks the
        // UDP layer and triggers the exception.
        if (!pkt.hasAll (ProtocolId.ETHERNET, ProtocolId.IP, ProtocolId.UDP,
                ProtocolId.DNS)) {
            throw new IllegalArgumentException ("Not a DNS packet");
        }

        Ethernet oePkt = (Ethernet) pkt.get (ProtocolId.ETHERNET);
        Ethernet.Builder ethPkt = new Ethernet.Builder (oePkt);
        // Swapping the MAC addresses addresses the reply frame to the querying host. Every other
        // Ethernet field is copied by the builder from the original.
        ethPkt.srcAddr (oePkt.dstAddr ()).dstAddr (oePkt.srcAddr ());

        Ip oiPkt = (Ip) pkt.get (ProtocolId.IP);
        Ip.Builder iPkt = new Ip.Builder (oiPkt);
        // Swapping the IP addresses makes the reply appear to come from the server that was
        // queried.
        iPkt.dstAddr (oiPkt.srcAddr ()).srcAddr (oiPkt.dstAddr ());

        Udp ouPkt = (Udp) pkt.get (ProtocolId.UDP);
        Udp.Builder uPkt = new Udp.Builder (ouPkt);
        uPkt.srcPort (ouPkt.dstPort ());
        uPkt.dstPort (ouPkt.srcPort ());

        Dns nxPayload = nxDomainResponse ((Dns) pkt.get (ProtocolId.DNS), ttl);

        // The packet is assembled outer layer first, in the same order as the query it answers.
        Packet respPkt = new Packet (ethPkt.build (), iPkt.build (),
                uPkt.build (), nxPayload);
        return respPkt;
    }

    /**
     * Constructs ACL flow rule that permits traffic to the given destination ip
     * @param pv
     * @param allowedIp
     * @return
     */
    @SuppressWarnings ("null")
    public static OfmMutableFlowMod createACLRuleFlowMod (final ProtocolVersion pv, IpAddress allowedIp) {
        // One match is built here and filled by whichever branch runs.
        MutableMatch mm = MatchFactory.createMatch (pv);
        OfmMutableFlowMod fMod = null;
        // Only 1.3 takes the instruction path; every other version falls to the else branch and is
        // built with 1.0 fields and actions.
        if (pv.equals (ProtocolVersion.V_1_3)) {
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.ADD);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.IPV4_DST, allowedIp));
            Match m = mm.toImmutable ();
            // QUAR_COOKIE at ACL_PRIO (34400) outranks the quarantine drop rule at 34300, so
            // traffic to allowedIp keeps flowing even from a quarantined host.
            fMod.match (m)
                .idleTimeout (NO_TIMEOUT)
                .hardTimeout (NO_TIMEOUT)
                .cookie (QUAR_COOKIE)
                .bufferId (BufferId.NO_BUFFER)
                .priority (FLOW_PRIORITES.ACL_PRIO.getValue ());
            
            //Add action to send packet to port
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (pv, 
                    InstructionType.APPLY_ACTIONS);
            mutIns.addAction (ActionFactory.createAction (pv,
                    ActionType.OUTPUT, Port.NORMAL, 0xffff));
            fMod.addInstruction (mutIns.toImmutable ());
        } else {
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD);
            
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0, 
                    OxmBasicFieldType.IPV4_DST, allowedIp));
            Match m = mm.toImmutable ();
            Action act = ActionFactory.createAction (pv, 
                    ActionType.OUTPUT, Port.NORMAL);
            
            // The 1.0 rule carries the same cookie, priority and match, so
            // createDeleteACLRuleFlowMod can remove it by strict delete.
            fMod.cookie (QUAR_COOKIE)
                .priority (FLOW_PRIORITES.ACL_PRIO.getValue ())
                .bufferId (BufferId.NO_BUFFER)
                .hardTimeout (NO_TIMEOUT)
                .idleTimeout (NO_TIMEOUT)
                .match (m)
                .addAction (act)
                .command (FlowModCommand.ADD);
        }
        
        return fMod;
    }

    /**
     * Create flow rule to deny traffic from a source and/or to a destination
     * @param pv
     * @param srcIp
     * @param dstIp
     * @param priority
     * @param timeout
     * @return
     */
    public static OfmMutableFlowMod createBlockClientFlowMod (final ProtocolVersion pv,
            final IpAddress srcIp, final IpAddress dstIp, FLOW_PRIORITES priority, int timeout) {
    	
    	// The same builder serves both blocking and quarantine; only the priority the caller
    	// passes tells the two apart.
    	logger.debug ("BLOCK or QUARANTINE the endpoint with ..SRCIP - {}, DSTIP - {}, PV - {}", srcIp, dstIp, pv);
        OfmMutableFlowMod fMod = null;
        // There is no version branch here; pv goes straight to the factories, so the message and
        // fields take whatever version the caller negotiated.
        fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.ADD);
        MutableMatch mm = MatchFactory.createMatch (pv); 
        mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.ETH_TYPE,
                EthernetType.IPv4));
        
        if (srcIp != null) {
            mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.IPV4_SRC,
                    srcIp));
        }
        if (dstIp != null) {
            mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.IPV4_DST,
                    dstIp));
        }
        Match m = mm.toImmutable ();
        // hardTimeout comes from the caller, so 300 removes the rule 300 seconds after install
        // whatever the traffic, while 0 keeps it until deleted.
        fMod.match (m)
            .idleTimeout (NO_TIMEOUT)
            .hardTimeout (timeout)
            .cookie (BLOCK_COOKIE)
            .bufferId (BufferId.NO_BUFFER)
            .priority (priority.getValue ());
        
        // No Actions no instruction
        //drop action
        if (logger.isDebugEnabled ()) {
        	logger.info ("BLOCK or QUARANTINE flowmod - {}", fMod.toDebugString ());
        }
        return fMod;
    }
    
    
    /**
     * Delete flow mods related to blocking clients to network access
     * @param pv
     * @param srcIp
     * @param dstIp
     * @param priority
     * @return
     */
    public static OfmMutableFlowMod createDeleteBlockClientFlowMod (final ProtocolVersion pv,
            final IpAddress srcIp, final IpAddress dstIp, FLOW_PRIORITES priority) {
        
        OfmMutableFlowMod fMod = null;
        fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);
        MutableMatch mm = MatchFactory.createMatch (pv); 
        mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.ETH_TYPE,
                EthernetType.IPv4));
        
        if (srcIp != null) {
            mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.IPV4_SRC,
                    srcIp));
        }
        if (dstIp != null) {
            mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.IPV4_DST,
                    dstIp));
        }
        Match m = mm.toImmutable ();
        // No hard timeout is set, because timeouts do not take part in selecting the rule for a
        // delete.
        fMod.match (m)
            .idleTimeout (NO_TIMEOUT)
            .cookie (BLOCK_COOKIE)
            .bufferId (BufferId.NO_BUFFER)
            .priority (priority.getValue ());
        
        // No Actions no instruction
        //drop action
        if (logger.isDebugEnabled ()) {
            logger.debug ("Un-Block or Release flowmod - {}", fMod.toDebugString ());
        }
        return fMod;
    }

    /**
     * Deletes the ACL rule that was installed on network to permit traffic to the given destination ip
     * @param pv
     * @param ip
     * @return
     */
    @SuppressWarnings ("null")
    public static OfmMutableFlowMod createDeleteACLRuleFlowMod (ProtocolVersion pv, IpAddress ip) {
        // Mirrors createACLRuleFlowMod: same QUAR_COOKIE, ACL_PRIO and match, so the strict delete
        // finds the permit rule for ip.
        MutableMatch mm = MatchFactory.createMatch (pv);
        OfmMutableFlowMod fMod = null;
        if (pv.equals (ProtocolVersion.V_1_3)) {
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3, 
                    OxmBasicFieldType.IPV4_DST, ip));
            Match m = mm.toImmutable ();
            fMod.match (m)
                .idleTimeout (NO_TIMEOUT)
                .hardTimeout (NO_TIMEOUT)
                .cookie (QUAR_COOKIE)
                .bufferId (BufferId.NO_BUFFER)
                .priority (FLOW_PRIORITES.ACL_PRIO.getValue ());
            
            //Add action to send packet to port
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (pv, 
                    InstructionType.APPLY_ACTIONS);
            mutIns.addAction (ActionFactory.createAction (pv,
                    ActionType.OUTPUT, Port.NORMAL, 0xffff));
            fMod.addInstruction (mutIns.toImmutable ());
        } else {
            // As in createACLRuleFlowMod, every version other than 1.3 is handled here, but this
            // branch builds its fields with pv itself.
            fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD);
            
            mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.ETH_TYPE,
                                                        EthernetType.IPv4));
            mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.IPV4_DST,
                                                        ip));
            Match m = mm.toImmutable ();
            
            fMod.cookie (QUAR_COOKIE)
                .priority (FLOW_PRIORITES.ACL_PRIO.getValue ())
                .bufferId (BufferId.NO_BUFFER)
                .idleTimeout (NO_TIMEOUT)
                .match (m)
                .command (FlowModCommand.DELETE_STRICT);
        }
        
        return fMod;
    }
    
    /**
     * Creates dns redirect response to redirect client access
     * @param pkt
     * @param ip
     * @param ttl
     * @return Packet
     */
    public static Packet dnsRedirectResponse (final Packet pkt, final IpAddress ip,
            final int ttl) {
        // Same header reversal as dnsNxResponse, but the payload answers the queries with an
        // address instead of reporting that the name does not exist.
        if (!pkt.hasAll (ProtocolId.ETHERNET, ProtocolId.IP, ProtocolId.UDP,
                ProtocolId.DNS)) {
            throw new IllegalArgumentException ("Not a DNS packet");
        }

        Ethernet oePkt = (Ethernet) pkt.get (ProtocolId.ETHERNET);
        Ethernet.Builder ethPkt = new Ethernet.Builder (oePkt);
        ethPkt.srcAddr (oePkt.dstAddr ()).dstAddr (oePkt.srcAddr ());

        Ip oiPkt = (Ip) pkt.get (ProtocolId.IP);
        Ip.Builder iPkt = new Ip.Builder (oiPkt);
        iPkt.dstAddr (oiPkt.srcAddr ()).srcAddr (oiPkt.dstAddr ());

        Udp ouPkt = (Udp) pkt.get (ProtocolId.UDP);
        Udp.Builder uPkt = new Udp.Builder (ouPkt);
        uPkt.srcPort (ouPkt.dstPort ());
        uPkt.dstPort (ouPkt.srcPort ());

        // The redirect address becomes the A answer, so the client connects to ip for every name
        // it asked about.
        Dns redirectPayload = reDirectResponse ((Dns) pkt.get (ProtocolId.DNS), ip, ttl);

        Packet respPkt = new Packet (ethPkt.build (), iPkt.build (),
                uPkt.build (), redirectPayload);
        return respPkt;
    
    }
    
    /**
     * Creates Dns re-direct response that answers every query with the given redirect IP
     * @param request
     * @param redirectIp
     * @param ttl
     * @return
     */
    public static Dns reDirectResponse (Dns request, IpAddress redirectIp, int ttl) {
        
        // The reply is built from scratch. Only the transaction id is copied, which lets the
        // client pair the reply with its query, and the RD and RA bits are both set.
        Dns.Builder dnsBuild = new Dns.Builder ()
            .txId (request.txId ())
            .opCode (Dns.OpCode.QUERY)
            .recurDesired (true)
            .svrRecurAvail (true);

        // Every query gains a question and an answer, each forced to type A. An AAAA query still
        // gets an A answer, two queries give two answer records, and no queries give a reply with
        // no answers.
        for (Dns.Record rec : request.queries ()) {
            String queryName = rec.name ();
            dnsBuild.query (queryName, Dns.RecordType.A);
            dnsBuild.answer (queryName, Dns.RecordType.A, ttl, redirectIp);
        }
        Dns response = dnsBuild.build ();

        return response;
    
    }

    /**
     * Resets the network
     * @param dpinfo
     * @param cs
     */
    public static void resetNetworkToNormal (DataPathInfo dpinfo, ControllerService cs) {
        // The datapath's negotiated version picks the delete format sent to it.
        ProtocolVersion pv = dpinfo.negotiated ();
        // Only the DNS steering rules are targeted; VLAN exemption, ACL, block and prioritization
        // rules stay on the switch.
        List<OfmMutableFlowMod> deleteDnsFlowMods = OFRuleUtils.createDeleteDnsFlowMods (pv);
        for (OfmMutableFlowMod ofmMutableFlowMod : deleteDnsFlowMods) {
            // Each delete goes under the dnsStealClass flow class, and a failure is logged without
            // stopping the remaining sends.
            OFRuleUtils.silentSendFlowMod (ofmMutableFlowMod, dpinfo.dpid (), cs, NPFlowClassRegistrar.dnsStealClass);
        }
    }

    /**
     * Updates more permissive acls on the network when the sentinel is turned on/off
     * @param quarantinePropsInfo
     * @param dpinfo
     * @param pv
     * @param enable
     * @param cs
     */
    public static void updateACLRulesOnDpid (QuarantinePropsInfo quarantinePropsInfo, DataPathInfo dpinfo,
            ProtocolVersion pv, boolean enable, ControllerService cs) {
        logger.debug ("Updating quarantine props for dpid - {}", dpinfo.dpid ());
        // Without properties nothing is sent, and only the debug line below records the skip.
        if (quarantinePropsInfo != null) {
            // Redirect addresses get ACL rules only under the REDIRECT response type; allowed IPs
            // are handled whatever the type.
            if (quarantinePropsInfo.getResType ().equals (QuarantinePropsInfo.ResponseType.REDIRECT)) {
                logger.debug ("Redirect option is selected");
                try {
                    IpAddress blackListredirectIp = quarantinePropsInfo.getBlackListredirectIp ();
                    IpAddress greyListredirectIp = quarantinePropsInfo.getGreyListredirectIp ();
                    // The controller host's own address, looked up through InetAddress, is
                    // compared with each redirect address.
                    String address = InetAddress.getLocalHost ().getHostAddress ();
                    IpAddress localHostIp = IpAddress.valueOf (address);
                    if (!blackListredirectIp.equals (localHostIp)
                            && !blackListredirectIp.equals (IpAddress.valueOf ("127.0.0.1"))) {
                        logger.debug ("Applying ACL rule for blacklist redirect ip address - {}", blackListredirectIp);
                        if (enable) {
                            applyACLRule (cs, dpinfo, pv, blackListredirectIp);
                        } else {
                            removeACLRule (cs, dpinfo, pv, blackListredirectIp);
                        }
                    }
                    if (!greyListredirectIp.equals (localHostIp)
                            && !greyListredirectIp.equals (IpAddress.valueOf ("127.0.0.1"))) {
                        logger.debug ("Applying ACL rule for greylist redirect ip address - {}", greyListredirectIp);
                        if (enable) {
                            applyACLRule (cs, dpinfo, pv, greyListredirectIp);
                        } else {
                            removeACLRule (cs, dpinfo, pv, greyListredirectIp);
                        }
                    }
                } catch (UnknownHostException e) {
                    // The catch sits inside the redirect branch, so a failed lookup skips both
                    // redirect ACLs, but the allowed-IP loop below still runs.
                    logger.warn ("Unable to retrive localhost ip address");
                }
            }
            Set<IpAddress> allowedIps = quarantinePropsInfo.getAllowedIps ();
            if (allowedIps != null && !allowedIps.isEmpty ()) {
                for (IpAddress allowedIp : allowedIps) {
                    // Each allowed IP's rule is deleted before the enable flag decides whether to
                    // add it back.
                    removeACLRule (cs, dpinfo, pv, allowedIp);
                    if (enable) {
                        applyACLRule (cs, dpinfo, pv, allowedIp);
                    } else {
                        removeACLRule (cs, dpinfo, pv, allowedIp);
                    }
                }
            }
        } else {
            logger.debug ("Quarantine props are not yet set");
        }
    }

    /**
     * Builds the ACL permit for one address and sends it to the datapath under the aclClass flow
     * class.
     */
    private static void applyACLRule (ControllerService cs, DataPathInfo dpinfo, ProtocolVersion pv,
            IpAddress allowedIp) {
        OfmMutableFlowMod addACLFmod = OFRuleUtils.createACLRuleFlowMod (pv, allowedIp);
        OFRuleUtils.silentSendFlowMod (addACLFmod, dpinfo.dpid (), cs, NPFlowClassRegistrar.aclClass);
    }

    /**
     * Counterpart of applyACLRule; the strict delete matches the rule that applyACLRule installs
     * for the same address.
     */
    private static void removeACLRule (ControllerService cs, DataPathInfo dpinfo, ProtocolVersion pv,
            IpAddress allowedIp) {
        OfmMutableFlowMod removeACLFmod = OFRuleUtils.createDeleteACLRuleFlowMod (pv, allowedIp);
        OFRuleUtils.silentSendFlowMod (removeACLFmod, dpinfo.dpid (), cs, NPFlowClassRegistrar.aclClass);
    }
    
    /**
     * Sends the flow mod to the datapath, logging any failure
     * @param flowMod
     * @param dpid
     * @param cs
     * @param purpose
     */
    public static void silentSendFlowMod (OfmMutableFlowMod flowMod, final DataPathId dpid, ControllerService cs,
            FlowClass purpose) {
        try {
            // The mutable message is frozen before sending, because the controller service takes
            // an immutable OfmFlowMod.
            cs.sendFlowMod ((OfmFlowMod) flowMod.toImmutable (), dpid, purpose);
        } catch (OpenflowException ex) {
            // SLF4J treats the trailing exception as the throwable, so the stack trace is logged
            // alongside the DPID. The caller is not told that the send failed.
            logger.error ("Exception occured while pushing flowmod for DPID [{}]", dpid, ex);
        }
    }
    
    /**
     * creates Priority based flow mod
     * @param dpinfo
     * @param dscp
     * @param pcp
     * @param domainIp
     * @param flowtimeout
     * @param type
     * @return {@link OfmMutableFlowMod}
     */
    public static OfmMutableFlowMod createPWLFlowMod (DataPathInfo dpinfo, int dscp, int pcp, IpAddress domainIp, int flowtimeout, PWL_TRAFFIC_TYPE type) {
        // The negotiated version of the datapath picks the branch, and any other version returns
        // null at the end.
        ProtocolVersion pv = dpinfo.negotiated ();
        MutableMatch mm = MatchFactory.createMatch (pv);
        if (pv.equals (ProtocolVersion.V_1_3)) {
            CachedRepository repo = CachedRepository.getInstance ();
            // The device check looks up the datapath's MAC address in the shared repository
            // singleton.
            boolean isHPDevice = repo.isHpDevice (dpinfo.dpid ().getMacAddress ());
            boolean lcDevice = isArubaLCDevice (dpinfo);
            // Sets IP_DSCP and then either VLAN_PCP or a queue before normal forwarding. The rule
            // expires after flowtimeout seconds, and a value of 0 keeps it until deleted.
            OfmMutableFlowMod fMod = (OfmMutableFlowMod) MessageFactory.create (ProtocolVersion.V_1_3, MessageType.FLOW_MOD, FlowModCommand.ADD);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            //Match on destination address for upstream, source address for downstream traffic
            if (type.equals (PWL_TRAFFIC_TYPE.UPSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                        OxmBasicFieldType.IPV4_DST, domainIp));
            } else if (type.equals (PWL_TRAFFIC_TYPE.DOWNSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                        OxmBasicFieldType.IPV4_SRC, domainIp));
            }
            Match m = mm.toImmutable ();
            fMod.match (m)
                .idleTimeout (NO_TIMEOUT)
                .hardTimeout (flowtimeout)
                .cookie (PWL_COOKIE)
                .cookieMask (PWL_COOKIE_MASK)
                .bufferId (BufferId.NO_BUFFER)
                .priority (FLOW_PRIORITES.PWL_PRIO.getValue ());

            //Add action to send packet to port
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (ProtocolVersion.V_1_3,
                    InstructionType.APPLY_ACTIONS);
            // The DSCP rewrite comes first, and it is written with whatever dscp value the caller
            // passes.
            mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                    ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                            OxmBasicFieldType.IP_DSCP, dscp)));

            //For HP and Aruba line card devices set the VLAN PCP, otherwise set the queue
            if (isHPDevice || lcDevice) {
                mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                        ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                                OxmBasicFieldType.VLAN_PCP, pcp)));
            } else {
                // Switches that fail both checks receive the pcp value as a queue id, so pcp 5
                // sends the traffic to queue 5.
                mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                        ActionType.SET_QUEUE, QueueId.valueOf (pcp)));
            }
            // Apply-actions run in order, so the rewrites take effect before the packet leaves
            // through normal forwarding.
            mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                    ActionType.OUTPUT, Port.NORMAL, 0xffff));
            fMod.addInstruction (mutIns.toImmutable ());
            return fMod;
        } else if (pv.equals (ProtocolVersion.V_1_0)) {
            // Under 1.0 there is no device check: VLAN_PCP is always set, and no queue action is
            // used.
            OfmMutableFlowMod fMod = (OfmMutableFlowMod) MessageFactory.create (ProtocolVersion.V_1_0, MessageType.FLOW_MOD);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
          //Match on destination address for upstream, source address for downstream traffic
            if (type.equals (PWL_TRAFFIC_TYPE.UPSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                        OxmBasicFieldType.IPV4_DST, domainIp));
            } else if (type.equals (PWL_TRAFFIC_TYPE.DOWNSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                        OxmBasicFieldType.IPV4_SRC, domainIp));
            }
            Match m = mm.toImmutable ();
            Action actionRewriteDSCP = ActionFactory.createAction (ProtocolVersion.V_1_0,
                    ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                            OxmBasicFieldType.IP_DSCP, dscp));
            Action prioritizationAction = ActionFactory.createAction (ProtocolVersion.V_1_0,
                    ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                            OxmBasicFieldType.VLAN_PCP, pcp));
            Action normalAction = ActionFactory.createAction (ProtocolVersion.V_1_0,
                    ActionType.OUTPUT, Port.NORMAL);

            fMod.cookie (PWL_COOKIE)
                .priority (FLOW_PRIORITES.PWL_PRIO.getValue ())
                .bufferId (BufferId.NO_BUFFER)
                .hardTimeout (flowtimeout)
                .idleTimeout (NO_TIMEOUT)
                .match (m)
                .addAction (actionRewriteDSCP)
                .addAction (prioritizationAction)
                .addAction (normalAction)
                .command (FlowModCommand.ADD);
            return fMod;
        }

        // Reached only for versions other than 1.3 and 1.0.
        return null;
    }

    /**
     * Builds the strict delete for a rule from createPWLFlowMod. It needs the same dpinfo,
     * domainIp and type so that the match agrees; there is no timeout parameter, because a delete
     * does not select by timeout.
     */
    public static OfmMutableFlowMod createDeletePWLFlowMod (DataPathInfo dpinfo, int dscp, int pcp, IpAddress domainIp, PWL_TRAFFIC_TYPE type) {
        ProtocolVersion pv = dpinfo.negotiated ();
        MutableMatch mm = MatchFactory.createMatch (pv);
        if (pv.equals (ProtocolVersion.V_1_3)) {
            // The device checks are repeated only to rebuild the same instruction list as the add;
            // they do not affect which rule is selected.
            CachedRepository repo = CachedRepository.getInstance ();
            boolean isHPDevice = repo.isHpDevice (dpinfo.dpid ().getMacAddress ());
            boolean lcDevice = isArubaLCDevice (dpinfo);
            OfmMutableFlowMod fMod = (OfmMutableFlowMod) MessageFactory.create (ProtocolVersion.V_1_3, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
            //Match on destination address for upstream, source address for downstream traffic
            if (type.equals (PWL_TRAFFIC_TYPE.UPSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                        OxmBasicFieldType.IPV4_DST, domainIp));
            } else if (type.equals (PWL_TRAFFIC_TYPE.DOWNSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                        OxmBasicFieldType.IPV4_SRC, domainIp));
            }
            Match m = mm.toImmutable ();
            // This is a strict delete, so the match and PWL_PRIO must equal those of the rule
            // added by createPWLFlowMod. Under the mask, only PWL_COOKIE is accepted. The
            // instructions added below do not select the rule, so dscp and pcp do
            // not change which rule is removed.
            fMod.match (m)
                .idleTimeout (NO_TIMEOUT)
                .cookie (PWL_COOKIE)
                .cookieMask (PWL_COOKIE_MASK)
                .bufferId (BufferId.NO_BUFFER)
                .priority (FLOW_PRIORITES.PWL_PRIO.getValue ());

            //Add action to send packet to port
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (ProtocolVersion.V_1_3,
                    InstructionType.APPLY_ACTIONS);
            mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                    ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                            OxmBasicFieldType.IP_DSCP, dscp)));

            //For HP and Aruba line card devices set the VLAN PCP, otherwise set the queue
            if (isHPDevice || lcDevice) {
                mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                        ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_3,
                                OxmBasicFieldType.VLAN_PCP, pcp)));
            } else {
                mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                        ActionType.SET_QUEUE, QueueId.valueOf (pcp)));
            }
            mutIns.addAction (ActionFactory.createAction (ProtocolVersion.V_1_3,
                    ActionType.OUTPUT, Port.NORMAL, 0xffff));
            fMod.addInstruction (mutIns.toImmutable ());
            return fMod;
        } else if (pv.equals (ProtocolVersion.V_1_0)) {
            // Under 1.0 the strict delete is chosen by match and PWL_PRIO; the dscp and pcp
            // actions below do not narrow it.
            OfmMutableFlowMod fMod = (OfmMutableFlowMod) MessageFactory.create (ProtocolVersion.V_1_0, MessageType.FLOW_MOD);
            mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                    OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
          //Match on destination address for upstream, source address for downstream traffic
            if (type.equals (PWL_TRAFFIC_TYPE.UPSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                        OxmBasicFieldType.IPV4_DST, domainIp));
            } else if (type.equals (PWL_TRAFFIC_TYPE.DOWNSTREAM)) {
                mm.addField (FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                        OxmBasicFieldType.IPV4_SRC, domainIp));
            }
            Match m = mm.toImmutable ();
            Action actionRewriteDSCP = ActionFactory.createAction (ProtocolVersion.V_1_0,
                    ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                            OxmBasicFieldType.IP_DSCP, dscp));
            Action prioritizationAction = ActionFactory.createAction (ProtocolVersion.V_1_0,
                    ActionType.SET_FIELD, FieldFactory.createBasicField (ProtocolVersion.V_1_0,
                            OxmBasicFieldType.VLAN_PCP, pcp));
            Action normalAction = ActionFactory.createAction (ProtocolVersion.V_1_0,
                    ActionType.OUTPUT, Port.NORMAL);

            fMod.cookie (PWL_COOKIE)
                .priority (FLOW_PRIORITES.PWL_PRIO.getValue ())
                .bufferId (BufferId.NO_BUFFER)
                .idleTimeout (NO_TIMEOUT)
                .match (m)
                .addAction (actionRewriteDSCP)
                .addAction (prioritizationAction)
                .addAction (normalAction)
                .command (FlowModCommand.DELETE_STRICT);
            return fMod;
        }
        return null;
    }
    /**
     * Builds one bulk delete for pv. fMod, the match and the output action are created before the
     * version check, so an unsupported version still builds them and then returns null.
     */
    public static OfmMutableFlowMod createDeleteAllPWLFlowMod (final ProtocolVersion pv) {
        // This is a non-strict DELETE, so under OpenFlow the priority is ignored. Every flow whose
        // match includes eth_type IPv4 is a candidate, not only the PWL rules. In 1.3 the cookie
        // mask narrows this to flows whose cookie is PWL_COOKIE. Under 1.0 a delete has no cookie
        // filter at all.
        OfmMutableFlowMod fMod = (OfmMutableFlowMod) MessageFactory.create (pv, MessageType.FLOW_MOD, FlowModCommand.DELETE);
        MutableMatch mm = MatchFactory.createMatch (pv);
        mm.addField (FieldFactory.createBasicField (pv, OxmBasicFieldType.ETH_TYPE, EthernetType.IPv4));
        Match m = mm.toImmutable ();
        // One output action serves either branch, and it has no effect on which flows the delete
        // removes.
        Action normalAction = ActionFactory.createAction (pv, ActionType.OUTPUT, Port.NORMAL, 0xffff);
        fMod.match (m)
            .idleTimeout (NO_TIMEOUT)
            .hardTimeout (NO_TIMEOUT)
            .cookie (PWL_COOKIE)
            .bufferId (BufferId.NO_BUFFER)
            .priority (FLOW_PRIORITES.PWL_PRIO.getValue ());
        if (pv.equals (ProtocolVersion.V_1_3)) {
            fMod.cookieMask (PWL_COOKIE_MASK);
            InstrMutableAction mutIns = InstructionFactory.createMutableInstruction (ProtocolVersion.V_1_3,
                    InstructionType.APPLY_ACTIONS);
            mutIns.addAction (normalAction);
            fMod.addInstruction (mutIns.toImmutable ());
            return fMod;
        } else if (pv.equals (ProtocolVersion.V_1_0)) {
            fMod.addAction (normalAction);
            return fMod;
        } else {
            return null;
        }
    }
    /**
     * Utility method to find Aruba Line card Devices
     * @param dpinfo
     * @return
     */
    private static boolean isArubaLCDevice (DataPathInfo dpinfo) {
        // A null datapath is treated as not matching rather than failing.
        if (dpinfo == null) {
            return false;
        }
        String manufacturerDescription = dpinfo.manufacturerDescription ();
        String hardwareDescription = dpinfo.hardwareDescription ();
        // A missing or empty description in either field gives false before the patterns are
        // tried.
        if (manufacturerDescription == null || manufacturerDescription.isEmpty ()
                || hardwareDescription == null || hardwareDescription.isEmpty ()) {
            return false;
        }
        // Both patterns are compiled again on every call and ignore case.
        Pattern mfrPattern = Pattern.compile ("Aruba|Hewlett\\sPackard\\sEnterprise", Pattern.CASE_INSENSITIVE);
        Pattern hwPattern = Pattern.compile ("VMC|Aruba7005|Aruba7008|Aruba7010|Aruba7024|Aruba7030|Aruba7205|Aruba7210|Aruba7220|Aruba7240", Pattern.CASE_INSENSITIVE);
        Matcher mfrMatcher = mfrPattern.matcher (manufacturerDescription);
        Matcher hwrMatcher = hwPattern.matcher (hardwareDescription);
        // find looks for a substring, so it is enough for each description to contain one of the
        // listed terms anywhere; both must match for the result to be true.
        return (mfrMatcher.find () && hwrMatcher.find ());
    }
}
