/*
 * Tests SnmpService against a local SnmpSwitchAgent seeded with system, VLAN, interface, OpenFlow
 * instance and tunnel entries. start launches the agent, publishes its port through the snmp.port
 * system property and then starts the application, so the service talks to this agent. stop shuts
 * down the application, then the agent, and removes the data directory. The tests cover choosing
 * among SNMPv3 keys, reading and writing through a driver, and the failures that come from refused
 * credentials or an agent that has stopped answering.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.SnmpKey.AuthType;
import com.hp.sdn.app.sentinel.model.SnmpKey.PrivType;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.sdn.app.sentinel.snmp.SnmpUtils;
import com.hp.sdn.launcher.Launcher;
import com.hp.sdn.launcher.SnmpSwitchAgent;
import com.hp.util.ip.IpAddress;
import com.hp.util.snmp.command.SnmpError;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnmpDriverManagerTest {

    private static final IpAddress SWITCH = IpAddress.LOOPBACK_IPv4;
    private static final IpAddress NIC = IpAddress.valueOf("127.0.0.9");
    private static final String DESCR = "HP J9850A Switch 5406Rzl2, revision KB.16.02.0012, ROM KB.16.01.0006";

    /**
     * right is added to the agent with true and reader with false; wrong shares right's user name
     * but not its auth passphrase.
     */
    private final SnmpKey right = SnmpKey.forSnmpV3("k1", "admin", "auth-secret-1", AuthType.SHA, "priv-secret-1",
            PrivType.AES, 500, 0);
    private final SnmpKey wrong = SnmpKey.forSnmpV3("k2", "admin", "auth-secret-X", AuthType.SHA, "priv-secret-1",
            PrivType.AES, 500, 0);
    private final SnmpKey reader = SnmpKey.forSnmpV3("k3", "reader", "auth-secret-3", AuthType.MD5, "priv-secret-3",
            PrivType.DES, 500, 0);
    private File dataDir;
    private SnmpSwitchAgent agent;
    private SnmpService snmp;

    @Before
    public void start() throws Exception {
        // SWITCH's interface index is 120 and interface 120 is on VLAN 20, which is how
        // getControllerVlan(SWITCH) returns 20 below; OOBM_IF_INDEX is 999, not 120, so isOOBM is
        // false.
        agent = new SnmpSwitchAgent(SWITCH, 0).user(right.getSnmpCredentials(), true)
                .user(reader.getSnmpCredentials(), false)
                .put(SnmpUtils.SYS_DESCR, DESCR).put(SnmpUtils.SYS_NAME, "core-1")
                .put(SnmpUtils.VLAN_STATIC_NAME + ".1", "DEFAULT_VLAN").put(SnmpUtils.VLAN_STATIC_NAME + ".20", "users")
                .put(SnmpUtils.ipAddressIfIndex(SWITCH), 120).put(SnmpUtils.IF_VLAN_ID + ".120", 20)
                .put(SnmpUtils.OOBM_IF_INDEX, 999)
                .put(SnmpUtils.OF_INSTANCE_NAME + ".1", "sdn")
                .put(SnmpUtils.OF_INSTANCE_DPID + ".1", "00:14:00:11:22:33:44:55")
                .put(SnmpUtils.OF_INSTANCE_MEMBER_VLANS + ".1", "1,20")
                .rowStatus(SnmpUtils.SI_TUNNEL_STATUS).start();
        // Must be set before Launcher.start so that the service which starts uses the agent's
        // port.
        System.setProperty("snmp.port", String.valueOf(agent.port()));
        dataDir = Files.createTempDirectory("sentinel").toFile();
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
        snmp = Launcher.service(SnmpService.class);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        agent.stop();
        // Files directly inside the data directory are deleted before the directory itself.
        for (File f : dataDir.listFiles()) {
            f.delete();
        }
        dataDir.delete();
    }

    @Test
    public void findsTheKeyThatReadsAndWritesTheSwitch() throws Exception {
        // The same right instance is returned; with only wrong and reader on offer the result is
        // null, so a key the agent knows with false is not enough.
        assertSame(right, snmp.findCredentials(SWITCH, List.of(wrong, reader, right)));
        assertNull(snmp.findCredentials(SWITCH, List.of(wrong, reader)));
    }

    @Test
    public void driverReadsAndSetsTheSwitch() throws Exception {
        snmp.registerCredentials(List.of(wrong, right));
        SnmpDriver drv = snmp.getDriver(SWITCH, true);
        // Even with wrong listed first, the driver ends up holding right, and a second getDriver
        // for the same switch returns the same driver instance.
        assertSame(right, drv.getDeviceSecInfo());
        assertSame(drv, snmp.getDriver(SWITCH, true));
        assertEquals("core-1", agent.get(SnmpUtils.SYS_NAME));
        assertEquals(DESCR, drv.getSysDescr());
        assertEquals(Map.of(1, "DEFAULT_VLAN", 20, "users"),
                drv.getVlans().stream().collect(Collectors.toMap(VlanInfo::getVlanId, VlanInfo::getVlanName)));
        assertFalse(drv.isOOBM());
        assertFalse(drv.checkIfAggregateInstance());
        // Member VLANs are read from the comma-separated list of instance 1 when its DPID matches.
        assertEquals(List.of(1, 20), drv.getMemberVlans(DataPathId.valueOf("00:14:00:11:22:33:44:55")));
        assertEquals(20, drv.getControllerVlan(SWITCH));

        // A second getSITunnel with the same NIC and key returns the same row, whose remote, key
        // and status entries are set on the agent; removeSITunnel returns true once and false when
        // no such row is left.
        long tunnel = drv.getSITunnel(NIC, 0xcafe);
        assertEquals(tunnel, drv.getSITunnel(NIC, 0xcafe));
        assertEquals(NIC, agent.get(SnmpUtils.SI_TUNNEL_REMOTE + "." + tunnel));
        assertEquals(0xcafe, agent.get(SnmpUtils.SI_TUNNEL_KEY + "." + tunnel));
        assertEquals(1, agent.get(SnmpUtils.SI_TUNNEL_STATUS + "." + tunnel));
        assertTrue(drv.removeSITunnel(NIC, 0xcafe));
        assertNull(agent.get(SnmpUtils.SI_TUNNEL_REMOTE + "." + tunnel));
        assertFalse(drv.removeSITunnel(NIC, 0xcafe));
    }

    @Test
    public void wrongOrRemovedCredentialsGiveNoDriverAndASilentSwitchAnSnmpException() throws Exception {
        snmp.registerCredentials(List.of(right));
        SnmpDriver drv = snmp.getDriver(SWITCH, 300, 0);
        assertNotNull(drv);
        // Registering only wrong and reader leaves hasCredentials true, yet no new driver can be
        // obtained for the switch.
        snmp.registerCredentials(List.of(wrong, reader));
        assertTrue(snmp.hasCredentials());
        assertNull(snmp.getDriver(SWITCH, false));

        // Once the agent is stopped, a driver obtained earlier fails with an SnmpException
        // carrying TIMEOUT.
        agent.stop();
        try {
            drv.getSysDescr();
            fail();
        } catch (SnmpException e) {
            assertEquals(SnmpError.TIMEOUT, e.getError());
        }
    }
}
