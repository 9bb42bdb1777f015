/*
 * Checks the OFRuleUtils builders for DNS divert, ACL, PWL and block flow mods by sending them
 * through the ControllerService of a freshly launched application and reading back the datapath's
 * flow table. Each test launches with a temporary data directory and registers the flow classes on
 * that service before any flow mod is sent. After each test the launcher is stopped and the
 * directory is removed. Flows are compared by their toString text against the DNS and ACL
 * prefixes, so any change to how flows are formatted shows up here.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils.PWL_TRAFFIC_TYPE;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OFRuleUtilsTest {

    /**
     * Full text of the DNS divert flow. ACL is an open prefix that is completed with the last
     * address octet and a closing bracket, for example ACL + "3]".
     */
    private static final String DNS = "prio=50300 cookie=0xbadbabe match=[ETH_TYPE=IPv4, IP_PROTO=UDP, UDP_DST=53]";
    private static final String ACL = "prio=34400 cookie=0xcbabe match=[ETH_TYPE=IPv4, IPV4_DST=192.0.2.";

    private Path dataDir;
    private ControllerService cs;

    @Before
    public void start() throws Exception {
        dataDir = Files.createTempDirectory("sentinel");
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
        cs = Launcher.service(ControllerService.class);
        // Flow classes must be registered on this ControllerService instance before
        // silentSendFlowMod uses them, so registration belongs in start and runs again on every
        // relaunch.
        NPFlowClassRegistrar.registerFlowClasses(cs);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        // Files.walk lists a directory before its contents; reverse order puts each file ahead of
        // its parent, so every directory is already empty when it is deleted. The stream is closed
        // by try-with-resources.
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private DataPathInfo connect(ProtocolVersion pv) {
        // The last dpid byte is the protocol version's ordinal, so each version in the loop gets a
        // distinct datapath; for ordinal 3 the id ends in :03.
        DataPathInfo dp = new DataPathInfo(DataPathId.valueOf("00:00:00:00:00:00:00:0" + pv.ordinal()), pv,
                IpAddress.valueOf("127.0.0.2"), "Example Inc.", "Switch 1", "1.0", "SN1", "switch");
        cs.connect(dp);
        return dp;
    }

    /**
     * TableId.ALL collects flows from every table, and the Set drops order, so assertions compare
     * contents only.
     */
    private Set<String> flows(DataPathInfo dp) {
        return cs.getFlowStats(dp.dpid(), TableId.ALL).stream().map(MBodyFlowStats::toString)
                .collect(Collectors.toSet());
    }

    @Test
    public void divertAndAclRulesReachTheDatapath() {
        QuarantinePropsInfo props = new QuarantinePropsInfo(IpAddress.valueOf("192.0.2.1"),
                IpAddress.valueOf("192.0.2.2"), Set.of(IpAddress.valueOf("192.0.2.3")),
                QuarantinePropsInfo.ResponseType.REDIRECT, QuarantinePropsInfo.ServerType.INTERNAL, 60);
        // The whole send-and-check sequence is repeated for every protocol version, each on its
        // own datapath.
        for (ProtocolVersion pv : ProtocolVersion.values()) {
            DataPathInfo dp = connect(pv);
            OFRuleUtils.silentSendFlowMod(OFRuleUtils.createDnsFlowMod(pv, Port.CONTROLLER), dp.dpid(), cs,
                    NPFlowClassRegistrar.dnsStealClass);
            OFRuleUtils.updateACLRulesOnDpid(props, dp, pv, true, cs);

            // The first message sent must equal a DNS flow mod built again, compared in its
            // immutable form.
            assertEquals(OFRuleUtils.createDnsFlowMod(pv, Port.CONTROLLER).toImmutable(), cs.sent(dp.dpid()).get(0));
            // divert rule, two redirect ACLs, then delete and add of the allowed-IP ACL
            assertEquals(5, cs.sent(dp.dpid()).size());
            // The three ACL flows cover the two redirect addresses and the one allowed address,
            // that is octets 1, 2 and 3.
            assertEquals(Set.of(DNS, ACL + "1]", ACL + "2]", ACL + "3]"), flows(dp));

            // Passing false removes the ACL flows and leaves the DNS divert in place;
            // resetNetworkToNormal then clears that as well.
            OFRuleUtils.updateACLRulesOnDpid(props, dp, pv, false, cs);
            assertEquals(Set.of(DNS), flows(dp));
            OFRuleUtils.resetNetworkToNormal(dp, cs);
            assertEquals(Set.of(), flows(dp));
        }
    }

    @Test
    public void deleteAllPwlRemovesPwlFlowsOnly() {
        DataPathInfo dp = connect(ProtocolVersion.V_1_3);
        OFRuleUtils.silentSendFlowMod(OFRuleUtils.createDnsFlowMod(dp.negotiated(), Port.CONTROLLER), dp.dpid(), cs,
                NPFlowClassRegistrar.dnsStealClass);
        OFRuleUtils.silentSendFlowMod(OFRuleUtils.createACLRuleFlowMod(dp.negotiated(), IpAddress.valueOf("192.0.2.3")),
                dp.dpid(), cs, NPFlowClassRegistrar.aclClass);
        OFRuleUtils.silentSendFlowMod(OFRuleUtils.createPWLFlowMod(dp, 46, 5, IpAddress.valueOf("198.51.100.1"), 0,
                PWL_TRAFFIC_TYPE.UPSTREAM), dp.dpid(), cs, NPFlowClassRegistrar.pwlClass);
        // One DNS, one ACL and one PWL flow are installed before the delete-all is sent.
        assertEquals(3, flows(dp).size());

        // The delete-all PWL flow mod must remove only the PWL flow and leave the DNS and ACL
        // flows in place.
        OFRuleUtils.silentSendFlowMod(OFRuleUtils.createDeleteAllPWLFlowMod(dp.negotiated()), dp.dpid(), cs,
                NPFlowClassRegistrar.pwlClass);
        assertEquals(Set.of(DNS, ACL + "3]"), flows(dp));
    }

    @Test
    public void rulesAreSentAfterTheApplicationStartsAgain() throws Exception {
        // stop deletes the first data directory before start creates a new one, so the @After stop
        // only has to clean up the second launch.
        stop();
        start();
        DataPathInfo dp = connect(ProtocolVersion.V_1_3);
        OFRuleUtils.silentSendFlowMod(OFRuleUtils.createDnsFlowMod(dp.negotiated(), Port.CONTROLLER), dp.dpid(), cs,
                NPFlowClassRegistrar.dnsStealClass);
        assertEquals(Set.of(DNS), flows(dp));
    }

    @Test
    public void blockRulesOnTheDestinationReachTheDatapath() {
        DataPathInfo dp = connect(ProtocolVersion.V_1_3);
        IpAddress ip = IpAddress.valueOf("192.0.2.7");
        // The same destination is blocked at BLOCK_PRIO and at QUAR_BLOCK_PRIO; a count of two
        // shows the two rules don't replace each other.
        OFRuleUtils.silentSendFlowMod(OFRuleUtils.createBlockClientFlowMod(dp.negotiated(), null, ip,
                OFRuleUtils.FLOW_PRIORITES.BLOCK_PRIO, 0), dp.dpid(), cs, NPFlowClassRegistrar.blockEndpointClass);
        OFRuleUtils.silentSendFlowMod(OFRuleUtils.createBlockClientFlowMod(dp.negotiated(), null, ip,
                OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO, 0), dp.dpid(), cs,
                NPFlowClassRegistrar.blockQuarantinedEndpointClass);
        assertEquals(2, flows(dp).size());
    }
}
