package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertTrue;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.snmp.SnmpUtils;
import com.hp.sdn.launcher.Launcher;
import com.hp.sdn.launcher.SnmpSwitchAgent;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the launcher for device tests and connects stand-in switches: Open vSwitch datapaths
 * (discovered without SNMP) and H3C datapaths whose VLANs their SNMP agent stand-in reports. The
 * data directory and the agents live as long as the test class, like the stand-in database.
 */
public abstract class DeviceTestBase {

    protected static final String DIVERT = "cookie=0xbadbabe";
    protected static final String VLAN_RULE = "cookie=0xbbabe";
    protected static final String ACL = "cookie=0xcbabe";

    /** The SNMP key of the H3C switches' agents. */
    protected static final SnmpKey SWITCH_KEY = key("switch", "operator");

    private static Path dataDir;
    private static final Map<Integer, SnmpSwitchAgent> AGENTS = new HashMap<>();
    protected DeviceManagement dm;
    protected ControllerService cs;

    @BeforeClass
    public static void createDataDir() throws Exception {
        dataDir = Files.createTempDirectory("sentinel");
    }

    @AfterClass
    public static void deleteDataDir() throws Exception {
        for (SnmpSwitchAgent agent : AGENTS.values()) {
            agent.stop();
        }
        AGENTS.clear();
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Component properties the test class sets besides the data directory. */
    protected Map<String, Map<String, Object>> settings() {
        return Map.of();
    }

    @Before
    public void restart() {
        Launcher.stop();
        Map<String, Map<String, Object>> config = new HashMap<>(settings());
        config.put("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString()));
        // no refresh during a test unless it asks for one: a refresh one priority up would stand
        // beside the divert rule that a test counts
        config.putIfAbsent(RuleRefresher.class.getName(), Map.of("refresh.interval", 3600));
        Launcher.start(config);
        dm = Launcher.service(DeviceManagement.class);
        cs = Launcher.service(ControllerService.class);
    }

    @After
    public void stop() {
        Launcher.stop();
    }

    protected static SnmpKey key(String id, String user) {
        return SnmpKey.forSnmpV3(id, user, "auth-" + id, SnmpKey.AuthType.SHA, "priv-" + id, SnmpKey.PrivType.AES,
                1000, 1);
    }

    /** Open vSwitch datapath n of the switch at 127.0.0.(10+n). */
    protected static DataPathInfo ovs(int n) {
        return new DataPathInfo(DataPathId.valueOf("00:00:00:00:00:00:00:0" + n), ProtocolVersion.V_1_3,
                IpAddress.valueOf("127.0.0.1" + n), "Nicira, Inc.", "Open vSwitch", "2.5.0", "SN" + n, "switch");
    }

    /** H3C datapath n of the switch at 127.0.0.(10+n), whose SNMP agent reports the given VLANs. */
    protected static DataPathInfo h3c(int n, Integer... vlans) throws Exception {
        SnmpSwitchAgent agent = agent(n, SWITCH_KEY);
        for (int v : vlans) {
            agent.put(SnmpUtils.VLAN_STATIC_NAME + "." + v, "vlan" + v);
        }
        return new DataPathInfo(DataPathId.valueOf("00:00:00:00:00:00:00:0" + n), ProtocolVersion.V_1_3,
                IpAddress.valueOf("127.0.0.1" + n), "HP", "HP 5130", "Comware Software Version 7.1.045", "SN" + n, "switch");
    }

    /**
     * The SNMP agent of the switch at 127.0.0.(10+n), answering the key's user. All agents share one
     * port (the setting snmp.port) on their own addresses; an agent started by an earlier test of the
     * class stays.
     */
    protected static SnmpSwitchAgent agent(int n, SnmpKey user) throws Exception {
        if (!AGENTS.containsKey(n)) {
            SnmpSwitchAgent agent = new SnmpSwitchAgent(IpAddress.valueOf("127.0.0.1" + n),
                    Integer.getInteger("snmp.port", 0)).user(user.getSnmpCredentials(), true)
                    .put(SnmpUtils.SYS_NAME, "switch-" + n);
            AGENTS.put(n, agent.start());
            System.setProperty("snmp.port", String.valueOf(agent.port()));
        }
        return AGENTS.get(n);
    }

    /**
     * HP datapath n of the switch at 127.0.0.(10+n), on firmware with service-insertion tunnels: its
     * agent answers the tunnel objects, and the switch's address is on VLAN 1, its controller VLAN.
     */
    protected static DataPathInfo hp(int n) throws Exception {
        IpAddress ip = IpAddress.valueOf("127.0.0.1" + n);
        if (!AGENTS.containsKey(n)) {
            agent(n, SWITCH_KEY).put(SnmpUtils.VLAN_STATIC_NAME + ".1", "vlan1")
                    .put(SnmpUtils.SYS_DESCR, "HP J9850A Switch 5406Rzl2, revision KB.16.02.0012")
                    .put(SnmpUtils.ipAddressIfIndex(ip), 100).put(SnmpUtils.IF_VLAN_ID + ".100", 1)
                    .rowStatus(SnmpUtils.SI_TUNNEL_STATUS);
        }
        return new DataPathInfo(DataPathId.valueOf("00:00:00:00:00:00:00:0" + n), ProtocolVersion.V_1_3, ip,
                "HP", "Switch 5406Rzl2", "KB.16.02.0012", "SN" + n, "switch");
    }

    /** The SNMP agent of the switch at 127.0.0.(10+n). */
    protected static SnmpSwitchAgent agent(int n) {
        return AGENTS.get(n);
    }

    /** Connects the datapaths and waits until the application inspects each. */
    protected void connect(DataPathInfo... dps) {
        if (!AGENTS.isEmpty() && !dm.getDeviceSecurityInfo().contains(SWITCH_KEY)) {
            dm.addDeviceSecurityInfo(SWITCH_KEY);
        }
        for (DataPathInfo dp : dps) {
            cs.connect(dp);
        }
        for (DataPathInfo dp : dps) {
            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_OF);
        }
    }

    /** The datapath's mode as DeviceManagement reports it; null while it is unknown. */
    protected DataPathCurrentMode mode(DataPathInfo dp) {
        return dm.getDataPaths().stream().filter(d -> d.getDpId().equals(dp.dpid())).findFirst()
                .map(DataPath::getCurrentMode).orElse(null);
    }

    /** The datapath's flow entries whose description holds the text. */
    protected Set<String> flows(DataPathInfo dp, String text) {
        return cs.getFlowStats(dp.dpid(), TableId.ALL).stream().map(Object::toString).filter(f -> f.contains(text))
                .collect(Collectors.toSet());
    }

    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
