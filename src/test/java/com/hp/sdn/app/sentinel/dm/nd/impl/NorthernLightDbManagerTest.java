/*
 * Exercises the persistence service against the launcher's keyspace, in a data directory that is
 * created fresh for each test. restart() stops the launcher, starts it again with the same
 * configuration and fetches the service again, so tests can check that data survives a restart.
 * The tests cover SNMP credentials, which must be replaced as a whole and stored encrypted. They
 * also cover quarantine properties, disabled entities, devices, and defaults created on first
 * read. InMemoryKeyspace.failStatements injects statement failures, and each test that uses it
 * clears them in a finally block.
 */
package com.hp.sdn.app.sentinel.dm.nd.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.bl.dao.impl.GlobalConfDao;
import com.hp.sdn.app.sentinel.model.DisableReason;
import com.hp.sdn.app.sentinel.model.DisabledEntity;
import com.hp.sdn.app.sentinel.model.GlobalConfs;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.NicInfo;
import com.hp.sdn.app.sentinel.model.QuarantineProps;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo.ResponseType;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo.ServerType;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.SnmpKey.AuthType;
import com.hp.sdn.app.sentinel.model.SnmpKey.PrivType;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.app.sentinel.utils.SentinelCrypto;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.persistence.cassandra.InMemoryKeyspace;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.serializers.StringSerializer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NorthernLightDbManagerTest {

    private File dataDir;
    private Map<String, Map<String, Object>> config;
    private NorthernLightDbService db;

    @Before
    public void start() throws Exception {
        // Each test gets its own directory, so data never leaks between tests.
        dataDir = Files.createTempDirectory("sentinel").toFile();
        config = Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString()));
        // restart() calls Launcher.stop first, so the same method works both here and when a
        // launcher is already running.
        restart();
    }

    private void restart() {
        Launcher.stop();
        Launcher.start(config);
        // Fetched again on every start, so db reflects what the new launcher registered; after a
        // failed activation it is null.
        db = Launcher.service(NorthernLightDbService.class);
    }

    @After
    public void stop() {
        Launcher.stop();
        for (File f : dataDir.listFiles()) {
            // Files go first, because File.delete removes a directory only when it is empty.
            f.delete();
        }
        dataDir.delete();
    }

    private static String describe(SnmpKey k) {
        // Joins every field with "/", so two keys compare by value; for example b becomes
        // "k2/ops/auth-secret-2/MD5/priv-secret-2/DES/1000/1".
        return String.join("/", k.getEntryId(), k.getUserName(), k.getAuthorizationPassword(),
                k.getAuthorizationType().name(), k.getPrivacyPassword(), k.getPrivacyType().name(),
                String.valueOf(k.getTimeout()), String.valueOf(k.getRetries()));
    }

    private static Set<String> describe(List<SnmpKey> keys) {
        // A TreeSet makes the comparison ignore the order in which the store returns the keys.
        return keys.stream().map(NorthernLightDbManagerTest::describe).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void snmpCredentialsAreReplacedAndStoredEncrypted() throws Exception {
        SnmpKey a = SnmpKey.forSnmpV3("k1", "admin", "auth-secret-1", AuthType.SHA, "priv-secret-1", PrivType.AES, 3000, 2);
        SnmpKey b = SnmpKey.forSnmpV3("k2", "ops", "auth-secret-2", AuthType.MD5, "priv-secret-2", PrivType.DES, 1000, 1);
        SnmpKey c = SnmpKey.forSnmpV3("k3", "noc", "auth-secret-3", AuthType.SHA, "priv-secret-3", PrivType.DES, 500, 3);
        db.replaceAllDeviceSNMPCreds(List.of(a, b));
        // The second call must replace the whole set rather than merge into it, so a is gone and
        // only b and c remain.
        db.replaceAllDeviceSNMPCreds(List.of(b, c));
        assertEquals(describe(List.of(b, c)), describe(db.getAllDeviceSNMPCred()));

        // Reads the table directly, past the service, to see what is actually stored.
        ColumnFamily<String, String> cf = ColumnFamily.newColumnFamily("devicesnmpcreds", StringSerializer.get(),
                StringSerializer.get());
        int rows = 0;
        for (Row<String, String> row : Launcher.service(KeyspaceProviderService.class).get().prepareQuery(cf)
                .withCql("SELECT * FROM devicesnmpcreds").execute().getResult().getRows()) {
            ColumnList<String> cols = row.getColumns();
            // The digit after the first character of the id rebuilds the expected secret; for
            // example id "k3" gives "3", so authpass must decrypt to "auth-secret-3".
            String n = cols.getStringValue("id", null).substring(1);
            for (String col : List.of("authpass", "privacypass")) {
                String stored = cols.getStringValue(col, null);
                // The stored form must not show the plain text.
                assertFalse(stored.contains("secret"));
                assertEquals((col.equals("authpass") ? "auth" : "priv") + "-secret-" + n, SentinelCrypto.decrypt(stored));
            }
            rows++;
        }
        // Exactly two rows, which shows that k1 was deleted from the table and not only hidden.
        assertEquals(2, rows);

        // The key stays in the data directory, so a restart still reads the passwords.
        restart();
        // The same two keys must come back after the restart.
        assertEquals(describe(List.of(b, c)), describe(db.getAllDeviceSNMPCred()));
    }

    @Test
    public void quarantinePropsAreStoredAndRead() throws Exception {
        db.updateQuarantineProps(new QuarantinePropsInfo(IpAddress.valueOf("127.0.0.10"), IpAddress.valueOf("127.0.0.11"),
                Set.of(IpAddress.valueOf("127.0.0.12"), IpAddress.valueOf("127.0.0.13")), ResponseType.REDIRECT,
                ServerType.EXTERNAL, 60));
        // A second update overwrites the first, because the properties live under one fixed id.
        db.updateQuarantineProps(new QuarantinePropsInfo(IpAddress.valueOf("127.0.0.20"), IpAddress.valueOf("127.0.0.21"),
                Set.of(IpAddress.valueOf("127.0.0.22")), ResponseType.NXDOMAIN, ServerType.INTERNAL, 30));
        QuarantineProps p = db.findQuarantineProps();
        assertEquals("default-quarantineprops-id", p.getId());
        // Every field must come from the second update; nothing is kept from the first, such as
        // its two allowed addresses.
        assertEquals(IpAddress.valueOf("127.0.0.20"), p.getBlackListredirectIp());
        assertEquals(IpAddress.valueOf("127.0.0.21"), p.getGreyListredirectIp());
        assertEquals(Set.of(IpAddress.valueOf("127.0.0.22")), p.getAllowedIps());
        assertEquals(ResponseType.NXDOMAIN, p.getResType());
        assertEquals(ServerType.INTERNAL, p.getServerType());
        assertEquals(30, p.getTtl());
    }

    @Test
    public void disabledEntitiesAreKeptOverRestart() throws Exception {
        DataPathId dp1 = DataPathId.valueOf("00:01:00:11:22:33:44:55");
        DataPathId dp2 = DataPathId.valueOf("00:02:00:11:22:33:44:55");
        DisabledEntity vlansOfDp1 = db.createDisabledEntity(dp1, List.of(10, 20));
        // An empty VLAN list is accepted as an entity of its own.
        DisabledEntity wholeDp2 = db.createDisabledEntity(dp2, List.of());
        assertEquals(2, db.getAllDisabledEntities().size());

        vlansOfDp1.setVlans(List.of(10));
        vlansOfDp1.setDisableReason(DisableReason.THROTTLED);
        // The change to one VLAN and the THROTTLED reason must be written back, not only set on
        // the object.
        db.updateDisabledEntity(vlansOfDp1);
        db.removeDisabledEntity(wholeDp2);

        // The checks below run after a restart, so they read persisted data.
        restart();
        List<DisabledEntity> all = db.getAllDisabledEntities();
        assertEquals(1, all.size());
        DisabledEntity read = db.getDisabledEntities(dp1);
        assertEquals(vlansOfDp1.getId(), read.getId());
        assertEquals(List.of(10), read.getVlans());
        assertEquals(DisableReason.THROTTLED, read.getDisableReason());
        // A removed entity reads back as null.
        assertNull(db.getDisabledEntities(dp2));
    }

    @Test
    public void devicesKeepTheirVirtualizationModeOnReload() throws Exception {
        IpAddress ip = IpAddress.valueOf("127.0.0.2");
        MacAddress mac = MacAddress.valueOf("00:11:22:33:44:55");
        NetworkDevice nd = db.findOrCreateDevice(ip, mac);
        // A newly created device starts in UNKNOWN mode.
        assertEquals(VirtualizationMode.UNKNOWN, nd.getVirtMode());
        nd.setVirtMode(VirtualizationMode.VIRTUALIZED);
        nd.setModel("5406zl");
        db.updateDevice(nd);
        // A second device, so the counts below can show that removal takes out only one.
        db.findOrCreateDevice(IpAddress.valueOf("127.0.0.3"), MacAddress.valueOf("00:11:22:33:44:66"));
        // The arguments here come in the order status, mac, ip, unlike findDevice, which takes ip,
        // mac.
        db.updateDeviceSIStatus(true, mac, ip);

        NetworkDevice read = db.findDevice(ip, mac);
        assertEquals(nd.getId(), read.getId());
        assertEquals(VirtualizationMode.VIRTUALIZED, read.getVirtMode());
        assertEquals("5406zl", read.getModel());
        assertTrue(read.getSiStatus());
        assertEquals(2, db.loadAllDevices().size());

        db.removeDevice(read);
        assertNull(db.findDevice(ip, mac));
        assertEquals(1, db.loadAllDevices().size());
    }

    @Test
    public void nicInfoSiStatusAndGlobalConfAreCreatedOnFirstRead() throws Exception {
        NicInfo nic = db.getNicInfo();
        // The first read creates the record with the default description and an undetermined
        // address.
        assertEquals("default", nic.getDesc());
        assertEquals(IpAddress.UNDETERMINED_IPv4, nic.getIp());
        db.setNicInfo("eth1", IpAddress.LOOPBACK_IPv4, MacAddress.valueOf("00:11:22:33:44:77"));
        nic = db.getNicInfo();
        assertEquals("eth1", nic.getDesc());
        assertEquals(IpAddress.LOOPBACK_IPv4, nic.getIp());
        assertEquals(MacAddress.valueOf("00:11:22:33:44:77"), nic.getMac());

        // Service insertion reads as on before anything has been set.
        assertTrue(db.getSiGlobalConf());
        db.setSiGlobalConf(false);
        assertFalse(db.getSiGlobalConf());

        // Global settings are strings; APP_DISABLED starts as "false".
        assertEquals("false", db.getGlobalConf(GlobalConfs.APP_DISABLED));
        db.setGlobalConf(GlobalConfs.APP_DISABLED, "true");
        assertEquals("true", db.getGlobalConf(GlobalConfs.APP_DISABLED));
    }

    @Test
    public void failedGlobalConfUpdateIsReported() throws Exception {
        InMemoryKeyspace ks = (InMemoryKeyspace) Launcher.service(KeyspaceProviderService.class).get();
        GlobalConfDao dao = new GlobalConfDao(ks);
        // Makes update statements fail, so the DAO must report false instead of throwing.
        ks.failStatements("update");
        try {
            assertFalse(dao.update(GlobalConfs.APP_DISABLED, "true"));
        } finally {
            // Cleared in finally, so later tests and the @After stop run with a working keyspace.
            ks.failStatements(null);
        }
    }

    @Test
    public void failedActivationRegistersNoService() throws Exception {
        InMemoryKeyspace ks = (InMemoryKeyspace) Launcher.service(KeyspaceProviderService.class).get();
        Launcher.stop();
        ks.prepareQuery(ColumnFamily.newColumnFamily(GlobalConfDao.GLOBALCONF_TABLE, StringSerializer.get(),
                StringSerializer.get())).withCql("DROP TABLE " + GlobalConfDao.GLOBALCONF_TABLE).execute();
        // With create statements failing, activation cannot make the table.
        ks.failStatements("create");
        try {
            restart();
        } finally {
            ks.failStatements(null);
        }
        // null means the failed activation left no service registered.
        assertNull(db);
    }
}
