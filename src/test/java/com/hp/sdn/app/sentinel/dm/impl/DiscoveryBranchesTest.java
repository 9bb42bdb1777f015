/*
 * Exercises several discovery paths. An HP switch connected before any credentials are stored
 * waits for them. An older HP release and an Aruba controller are inspected over OpenFlow with
 * only their non-default VLANs. An HP switch in aggregate mode keeps all its VLANs. An HP switch
 * reached in band gets a service-insertion tunnel. Each test first loads its SNMP agent with
 * objects, then connects and checks member VLANs, device fields, the flow mods sent and the
 * agent's tunnel rows.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static com.hp.sdn.app.sentinel.snmp.SnmpUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.api.dm.TunnelCachedRepositoryService;
import com.hp.sdn.app.sentinel.model.GRETunnel;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class DiscoveryBranchesTest extends DeviceTestBase {

    private Set<Integer> memberVlans(DataPathInfo dp) {
        // get() throws NoSuchElementException when the datapath is not listed.
        return dm.getDataPaths().stream().filter(d -> d.getDpId().equals(dp.dpid())).findFirst().get()
                .getMemberVlans().stream().map(Vlan::getVlanId).collect(Collectors.toSet());
    }

    private NetworkDevice device(DataPathInfo dp) {
        // The device is found by the datapath's remote address.
        return dm.getDevices().stream().filter(d -> d.getIpAddress().equals(dp.remoteAddress())).findFirst().get();
    }

    @Test
    public void anHpSwitchWaitsForCredentialsToBeStored() throws Exception {
        dm.getDeviceSecurityInfo().forEach(k -> dm.removeDeviceSecurityInfo(k.getEntryId()));
        // started again with none stored, so that no credentials read at the start are replayed late
        restart();
        DataPathInfo a = SwitchJobsTest.hp(1, SWITCH_KEY, true);
        DataPathInfo b = ovs(2);
        cs.connect(a);
        cs.connect(b);
        // The Open vSwitch datapath needs no SNMP, so once it is inspected the HP datapath has had
        // time to start. A null mode shows that it is still not listed.
        await(() -> mode(b) == DataPathCurrentMode.INSPECTING_OF);
        assertNull(mode(a));
        // Storing the key lets the waiting HP switch go on to inspection without being connected
        // again.
        dm.addDeviceSecurityInfo(SWITCH_KEY);
        await(() -> mode(a) == DataPathCurrentMode.INSPECTING_OF);
    }

    @Test
    public void olderHpReleasesAndArubaControllersAreInspectedOverOpenFlow() throws Exception {
        IpAddress ip = IpAddress.valueOf("127.0.0.13");
        // Agent 3 reports VLANs 1 and 40 together with the description of an older HP release.
        agent(3, SWITCH_KEY).put(SYS_DESCR, "HP J8693A Switch 3500yl-48G, revision K.15.10.0010, ROM K.15.28")
                .put(VLAN_STATIC_NAME + ".1", "DEFAULT_VLAN").put(VLAN_STATIC_NAME + ".40", "lab");
        DataPathInfo a = new DataPathInfo(DataPathId.valueOf("00:28:00:00:00:00:01:03"), ProtocolVersion.V_1_0, ip,
                "HP", "J8693A", "K.15.10.0010", "SN3", "switch");
        agent(5, SWITCH_KEY).put(VLAN_STATUS + ".0.50", 1).put(VLAN_STATIC_NAME + ".50", "guests");
        DataPathInfo b = new DataPathInfo(DataPathId.valueOf("00:00:00:00:00:00:01:05"), ProtocolVersion.V_1_3,
                IpAddress.valueOf("127.0.0.15"), "Aruba", "Aruba7010", "ArubaOS 6.4.4.0", "SN5", "controller");
        connect(a, b);

        // Only VLAN 40 becomes a member here. The aggregate-mode switch below keeps VLAN 1 as
        // well.
        assertEquals(Set.of(40), memberVlans(a));
        assertEquals("Switch 3500yl-48G VIRTUALIZED", device(a).getModel() + " " + device(a).getVirtMode());
        // The DNS flow mod to the controller port is built in the datapath's own version, 1.0. It
        // is made immutable so that it compares equal to the sent message.
        assertTrue(cs.sent(a.dpid()).contains(OFRuleUtils.createDnsFlowMod(ProtocolVersion.V_1_0, Port.CONTROLLER)
                .toImmutable()));
        assertEquals(Set.of(50), memberVlans(b));
        // The Aruba device is listed under manufacturer "ArubaLC", not the "Aruba" in its datapath
        // info.
        assertEquals("ArubaLC", device(b).getMfr());
    }

    @Test
    public void anHpSwitchInAggregateModeGetsAllItsVlans() throws Exception {
        agent(6, SWITCH_KEY).put(SYS_DESCR, "HP J9145A Switch 2910al-24G, revision W.15.14.0007, ROM W.14.06")
                .put(VLAN_STATIC_NAME + ".1", "DEFAULT_VLAN").put(VLAN_STATIC_NAME + ".60", "staff");
        DataPathInfo a = new DataPathInfo(DataPathId.valueOf("10:00:00:00:00:00:01:06"), ProtocolVersion.V_1_3,
                IpAddress.valueOf("127.0.0.16"), "HP", "J9145A", "W.15.14.0007", "SN6", "switch");
        connect(a);

        // VLAN 1 stays a member, unlike on the virtualized switch above.
        assertEquals(Set.of(1, 60), memberVlans(a));
        assertEquals("AGGREGATE", device(a).getVirtMode().toString());
        assertTrue(cs.sent(a.dpid()).contains(OFRuleUtils.createDnsFlowMod(ProtocolVersion.V_1_3, Port.CONTROLLER)
                .toImmutable()));
    }

    @Test
    public void anHpSwitchReachedInBandGetsAServiceInsertionTunnel() throws Exception {
        DataPathInfo a = SwitchJobsTest.hp(4, SWITCH_KEY, false);
        // Credentials survive across the class's tests, so SWITCH_KEY is added only when none are
        // stored.
        if (dm.getDeviceSecurityInfo().isEmpty()) {
            dm.addDeviceSecurityInfo(SWITCH_KEY);
        }
        cs.connect(a);
        // The test waits for the device to be listed, not for inspection, before it reads the
        // tunnel.
        await(() -> dm.getDevices().stream().anyMatch(d -> d.getIpAddress().equals(a.remoteAddress())));

        GRETunnel t = (GRETunnel) Launcher.service(TunnelCachedRepositoryService.class).getSITunnel(a.remoteAddress());
        // Key and controller VLAN are joined into one string, so a single assertion reports both.
        assertEquals(0xcafe + " 40", t.key() + " " + t.getControllerVlanId());
        // The tunnel's rows on the agent are indexed by t.port(). The status is 1 and the remote
        // address equals the tunnel's local address.
        assertEquals(1, agent(4, SWITCH_KEY).get(SI_TUNNEL_STATUS + "." + t.port()));
        assertEquals(t.localIp(), agent(4, SWITCH_KEY).get(SI_TUNNEL_REMOTE + "." + t.port()));
        assertTrue(device(a).isSiSupported());
    }
}
