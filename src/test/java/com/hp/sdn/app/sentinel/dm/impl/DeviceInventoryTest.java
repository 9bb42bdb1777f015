/*
 * Connects an Open vSwitch datapath and an H3C datapath through DeviceTestBase and checks what
 * DeviceManagement lists: devices, datapaths, VLANs and datapath info. It then disables a VLAN on
 * the H3C and disconnects it, and checks that its device, datapath and VLANs leave the lists.
 * Finally it reconnects the H3C and checks that it is inspected again with one divert flow.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.TunnelCachedRepositoryService;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.launcher.Launcher;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class DeviceInventoryTest extends DeviceTestBase {

    private Set<String> devices() {
        // Each device is described as its address and manufacturer; ovs(1) sits at 127.0.0.11.
        return dm.getDevices().stream().map(d -> d.getIpAddress() + " " + d.getMfr()).collect(Collectors.toSet());
    }

    private Set<DataPathId> dataPaths() {
        return dm.getDataPaths().stream().map(DataPath::getDpId).collect(Collectors.toSet());
    }

    private static Set<Integer> ids(Set<Vlan> vlans) {
        return vlans.stream().map(Vlan::getVlanId).collect(Collectors.toSet());
    }

    @Test
    public void connectedDevicesDatapathsAndVlansAreListed() throws Exception {
        DataPathInfo a = ovs(1);
        DataPathInfo b = h3c(2, 10, 20);
        connect(a, b);

        assertEquals(Set.of("127.0.0.11 NICIRA", "127.0.0.12 HP"), devices());
        assertEquals(Set.of(a.dpid(), b.dpid()), dataPaths());
        // 10 and 20 come from the H3C agent. 4097 is listed beside them and stays after the H3C
        // leaves.
        assertEquals(Set.of(4097, 10, 20), ids(dm.getVlans()));
        assertEquals(Set.of(a, b), dm.getAllDataPathInfo());

        // a datapath whose VLAN is disabled leaves; its VLANs go, and it is inspected when back
        assertTrue(dm.disable(b.dpid(), 10));
        // disable returns before the change shows in isEnabled, so the test waits for it.
        await(() -> !dm.isEnabled(b.dpid(), 10));
        cs.disconnect(b.dpid());
        // The tunnel repository drops the H3C's VLANs only after a delay, so the test waits for
        // that before checking the lists.
        await(() -> ids(Launcher.service(TunnelCachedRepositoryService.class).getVlans()).equals(Set.of(4097)));
        assertEquals(Set.of(a.dpid()), dataPaths());
        assertEquals(Set.of("127.0.0.11 NICIRA"), devices());
        assertEquals(Set.of(4097), ids(dm.getVlans()));
        assertEquals(Set.of(a), dm.getAllDataPathInfo());
        connect(b);
        assertEquals(DataPathCurrentMode.INSPECTING_OF, mode(b));
        // The reconnected datapath carries exactly one divert flow entry.
        assertEquals(1, flows(b, DIVERT).size());
    }
}
