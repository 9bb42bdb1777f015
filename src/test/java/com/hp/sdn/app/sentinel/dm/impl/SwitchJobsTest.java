/*
 * Follows datapaths through discovery, inspection and removal. A switch agent is seeded per
 * datapath, the datapath is connected, and the test checks the device record, the VLAN model, the
 * database entry, the divert flows and the model change events. Further tests check that divert
 * rules are refreshed while the application is enabled and stop while it is disabled. They also
 * cover DeviceRecoveryManager retrying a switch whose agent refuses the credentials, and datapaths
 * that are already connected being initialised when AllComponentsStartedEvent is posted.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent.Reason.DATAPATH_ADDED;
import static com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent.Reason.DATAPATH_DISCONNECTED;
import static com.hp.sdn.app.sentinel.snmp.SnmpUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.messages.AllComponentsStartedEvent;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.RecoveryDeviceInfo;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.Duration;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

public class SwitchJobsTest extends DeviceTestBase {

    /**
     * System description given to each agent; the model and firmware asserted below are expected
     * to match parts of this text.
     */
    static final String PORTLAND = "HP J9850A Switch 5406Rzl2, revision KB.16.02.0012, ROM KB.16.01.0006";

    /**
     * Filled by listener callbacks; the copy-on-write list lets seen iterate it while more events
     * arrive.
     */
    private final List<ModelChangeEvent> events = new CopyOnWriteArrayList<>();

    /**
     * HP datapath n, OpenFlow 1.3, instance "sdn" of VLANs 10n and 10n+1, on a switch whose agent
     * answers the user's key; reached through its out-of-band management port when oobm.
     */
    static DataPathInfo hp(int n, SnmpKey user, boolean oobm) throws Exception {
        // For n = 3 the VLANs are 30 and 31 and the dpid ends in 01:03; OOBM_IF_INDEX is 7, the
        // interface of the switch address, only when oobm is true, and 99 otherwise.
        IpAddress ip = IpAddress.valueOf("127.0.0.1" + n);
        String dpid = "00:00:00:00:00:00:01:0" + n;
        agent(n, user).put(SYS_DESCR, PORTLAND).put(VLAN_STATIC_NAME + ".1", "DEFAULT_VLAN")
                .put(VLAN_STATIC_NAME + "." + 10 * n, "users").put(VLAN_STATIC_NAME + "." + (10 * n + 1), "voice")
                .put(OF_INSTANCE_NAME + ".1", "sdn").put(OF_INSTANCE_DPID + ".1", dpid)
                .put(OF_INSTANCE_MEMBER_VLANS + ".1", 10 * n + "," + (10 * n + 1)).put(ipAddressIfIndex(ip), 7)
                .put(IF_VLAN_ID + ".7", 10 * n).put(OOBM_IF_INDEX, oobm ? 7 : 99).rowStatus(SI_TUNNEL_STATUS);
        return new DataPathInfo(DataPathId.valueOf(dpid), ProtocolVersion.V_1_3, ip, "HP", "J9850A", "KB.16.02.0012",
                "SN" + n, "switch");
    }

    /** The VLANs in the model (an earlier test's datapaths may still be cached). */
    private Set<Integer> vlans() {
        return dm.getVlans().stream().map(Vlan::getVlanId).collect(Collectors.toSet());
    }

    private boolean seen(ModelChangeEvent.Reason reason, DataPathInfo dp) {
        // An event matches only when both its reason and its datapath id agree.
        return events.stream().anyMatch(e -> e.getReason() == reason && e.getDataPath().getDpId().equals(dp.dpid()));
    }

    @Test
    public void switchesAreDiscoveredInspectedAndLeave() throws Exception {
        dm.addModelChangeListener(events::add);
        DataPathInfo a = hp(1, SWITCH_KEY, true);
        DataPathInfo b = ovs(2);
        connect(a, b);

        NetworkDevice nd = dm.getDevices().stream().filter(d -> d.getMfr().equals("HP")).findFirst().get();
        // The expected string joins model, firmware, virtualization mode and SI support, which is
        // false for datapath 1.
        assertEquals("Switch 5406Rzl2 KB.16.02.0012 " + VirtualizationMode.MULTIVLAN + " false",
                nd.getModel() + " " + nd.getFirmware() + " " + nd.getVirtMode() + " " + nd.isSiSupported());
        // VLAN 4097 is expected alongside the two instance VLANs 10 and 11.
        assertTrue(vlans().containsAll(Set.of(10, 11, 4097)));
        assertNotNull(Launcher.service(NorthernLightDbService.class).findDevice(a.remoteAddress(),
                a.dpid().getMacAddress()));
        assertEquals(1, flows(a, DIVERT).size());
        assertTrue(cs.sent(a.dpid()).contains(OFRuleUtils.createDnsFlowMod(a.negotiated(), Port.CONTROLLER).toImmutable()));
        assertTrue(seen(DATAPATH_ADDED, a));

        cs.disconnect(a.dpid());
        await(() -> seen(DATAPATH_DISCONNECTED, a));
        // Disconnecting a must offer exactly VLANs 10 and 11 for deletion and remove them from the
        // model, while 4097 stays and b keeps inspecting.
        assertEquals(Set.of(10, 11), events.stream().filter(e -> e.getReason() == DATAPATH_DISCONNECTED)
                .flatMap(e -> e.getVlansEligibleforDeletion().stream()).map(Vlan::getVlanId).collect(Collectors.toSet()));
        assertTrue(vlans().contains(4097) && !vlans().contains(10) && !vlans().contains(11));
        // A disconnected datapath has no mode at all, so mode returns null.
        assertNull(mode(a));
        assertEquals(DataPathCurrentMode.INSPECTING_OF, mode(b));
    }

    private List<OfmFlowMod> refreshes(DataPathInfo dp) {
        // Refresh flow mods are told apart by their hard timeout of 2, the value set through
        // Launcher.modify in the refresh test.
        return cs.sent(dp.dpid()).stream().filter(m -> m instanceof OfmFlowMod).map(m -> (OfmFlowMod) m)
                .filter(f -> f.getHardTimeout() == 2).collect(Collectors.toList());
    }

    @Test
    public void divertRulesAreRefreshedWhileTheApplicationIsEnabled() throws Exception {
        // A refresh interval of 1 and a hard timeout of 2 make refreshes frequent enough to count
        // within the awaits.
        Launcher.modify(RuleRefresher.class.getName(), Map.of("refresh.interval", 1, "hard.timeout", 2));
        DataPathInfo a = ovs(1);
        connect(a);
        await(() -> refreshes(a).size() >= 2);
        List<OfmFlowMod> sent = refreshes(a);
        // Two consecutive refreshes must differ in priority by exactly one.
        assertEquals(1, Math.abs(sent.get(0).getPriority() - sent.get(1).getPriority()));

        assertTrue(dm.disableAll());
        // The first sleep lets any refresh already under way finish before n is taken; the count
        // must then stay the same for the next 2500 ms.
        Thread.sleep(1000);
        int n = refreshes(a).size();
        Thread.sleep(2500);
        assertEquals(n, refreshes(a).size());
        assertEquals(Set.of(), flows(a, DIVERT));
        assertTrue(dm.enableAll());
        // After enableAll, refreshes resume: at least two more than the count taken while
        // disabled.
        await(() -> refreshes(a).size() > n + 1);
    }

    @Test
    public void aSwitchRefusingTheCredentialsIsRetriedAndAnUnknownOneSkipped() throws Exception {
        // dvcDelayQ and retryInterval are read and set directly on the component; queued is built
        // only to be compared by equals with the entries in that queue.
        DeviceRecoveryManager drm = (DeviceRecoveryManager) Launcher.component(DeviceRecoveryManager.class.getName());
        // Datapath 3's agent answers key("other", "netops") and not SWITCH_KEY, so discovery is
        // refused and the datapath is queued for a retry.
        DataPathInfo a = hp(3, key("other", "netops"), true);
        RecoveryDeviceInfo queued = new RecoveryDeviceInfo(0, a.dpid(), new Duration(0, TimeUnit.SECONDS));
        connect(ovs(1));
        DataPathInfo unknown = new DataPathInfo(DataPathId.valueOf("00:00:00:00:00:00:00:04"), ProtocolVersion.V_1_3,
                IpAddress.valueOf("127.0.0.14"), "Acme", "X1", "1.0", "SN4", "switch");
        cs.connect(a);
        // unknown has no agent seeded for it, and it must never get a mode.
        cs.connect(unknown);
        await(() -> drm.dvcDelayQ.contains(queued));
        assertNull(mode(a));
        assertNull(mode(unknown));
        // Disconnecting a must take it off the retry queue.
        cs.disconnect(a.dpid());
        await(() -> !drm.dvcDelayQ.contains(queued));

        // With a one-second retry interval, adding SWITCH_KEY's user to agent 3 lets a later retry
        // succeed, and the datapath leaves the queue once it is inspecting.
        drm.retryInterval = new Duration(1, TimeUnit.SECONDS);
        cs.connect(a);
        await(() -> drm.dvcDelayQ.contains(queued));
        agent(3, null).user(SWITCH_KEY.getSnmpCredentials(), true);
        await(() -> mode(a) == DataPathCurrentMode.INSPECTING_OF);
        assertFalse(drm.dvcDelayQ.contains(queued));
    }

    @Test
    public void connectedDatapathsAreInitialisedWhenAllComponentsHaveStarted() {
        DataPathInfo a = ovs(1);
        connect(a);
        // The listener is added after connect, so only a DATAPATH_ADDED raised in response to the
        // posted AllComponentsStartedEvent can satisfy seen.
        dm.addModelChangeListener(events::add);
        Launcher.service(ApplicationContext.class).post(new AllComponentsStartedEvent());
        await(() -> seen(DATAPATH_ADDED, a));
    }
}
