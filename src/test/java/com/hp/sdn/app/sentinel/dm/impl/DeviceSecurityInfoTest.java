/*
 * Checks how DeviceManagement manages SNMP credentials. Credentials are added, updated, removed
 * and listed, and the list is the same when read through NorthernLightDbService and after a
 * restart. The stored password columns in devicesnmpcreds do not hold the plain passwords. A
 * duplicate, a fourth entry, an empty user name and removing an unknown id are each refused with
 * reason INVALID and an exact message.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.launcher.Launcher;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class DeviceSecurityInfoTest extends DeviceTestBase {

    /**
     * Each key becomes "id/user/auth/priv", and the list is sorted so the comparison does not
     * depend on listing order.
     */
    private static List<String> describe(List<SnmpKey> keys) {
        return keys.stream().map(k -> k.getEntryId() + "/" + k.getUserName() + "/" + k.getAuthorizationPassword() + "/"
                + k.getPrivacyPassword()).sorted().collect(Collectors.toList());
    }

    @Before
    public void removeAll() {
        // DeviceTestBase keeps one data directory for the whole class. Credentials left by an
        // earlier test would otherwise count toward the limit of three.
        dm.getDeviceSecurityInfo().forEach(k -> dm.removeDeviceSecurityInfo(k.getEntryId()));
    }

    @Test
    public void credentialsAreAddedUpdatedRemovedAndStoredEncrypted() throws Exception {
        dm.addDeviceSecurityInfo(key("k1", "admin"));
        dm.addDeviceSecurityInfo(key("k2", "ops"));
        dm.updateDeviceSecurityInfo("k1", key("k1", "noc"));
        dm.addDeviceSecurityInfo(key("k3", "guest"));
        dm.removeDeviceSecurityInfo("k2");
        // k2 is gone. k1 keeps its passwords after the update, because key() derives the passwords
        // from the id, not from the user.
        List<String> expected = List.of("k1/noc/auth-k1/priv-k1", "k3/guest/auth-k3/priv-k3");
        assertEquals(expected, describe(dm.getDeviceSecurityInfo()));
        // Storing credentials sets setup.snmpstatus in the application's config.
        assertTrue(Launcher.service(ApplicationContext.class).config().getBoolean("setup.snmpstatus", false));

        ColumnFamily<String, String> cf = ColumnFamily.newColumnFamily("devicesnmpcreds", StringSerializer.get(),
                StringSerializer.get());
        // Rows are read raw with CQL. A missing column reads as "", which holds neither prefix.
        for (Row<String, String> row : Launcher.service(KeyspaceProviderService.class).get().prepareQuery(cf)
                .withCql("SELECT * FROM devicesnmpcreds").execute().getResult().getRows()) {
            assertFalse(row.getColumns().getStringValue("authpass", "").contains("auth-"));
            assertFalse(row.getColumns().getStringValue("privacypass", "").contains("priv-"));
        }
        assertEquals(expected, describe(Launcher.service(NorthernLightDbService.class).getAllDeviceSNMPCred()));

        // restart() stops and starts the launcher on the same data directory, so the list is read
        // back from storage.
        restart();
        assertEquals(expected, describe(dm.getDeviceSecurityInfo()));
    }

    /**
     * Both the reason and the exact message must match.
     */
    private void refused(Runnable job, String message) {
        try {
            job.run();
            fail("not refused: " + message);
        } catch (CompletionException e) {
            assertEquals(CompletionException.FailureReason.INVALID, e.getReason());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void duplicateFourthAndNamelessCredentialsAreRefused() {
        dm.addDeviceSecurityInfo(key("a", "admin"));
        // This key differs from a only in its id and its last two numeric arguments, and it is
        // refused as a duplicate.
        SnmpKey same = SnmpKey.forSnmpV3("b", "admin", "auth-a", SnmpKey.AuthType.SHA, "priv-a", SnmpKey.PrivType.AES,
                3000, 3);
        refused(() -> dm.addDeviceSecurityInfo(same), "A duplicate SNMP entry with similar parameters already exists");
        refused(() -> dm.addDeviceSecurityInfo(key("b", "")), "Invalid Username. Empty value not allowed");
        refused(() -> dm.updateDeviceSecurityInfo("a", key("a", "")), "Invalid Username. Empty value not allowed");
        dm.addDeviceSecurityInfo(key("b", "ops"));
        dm.addDeviceSecurityInfo(key("c", "noc"));
        // a, b and c make three entries, so the fourth is refused.
        refused(() -> dm.addDeviceSecurityInfo(key("d", "guest")), "Maximum of three SNMP entries reached");
        // Removing an id that is not stored is refused, not ignored.
        refused(() -> dm.removeDeviceSecurityInfo("d"), "SNMP entry not found");
        assertEquals(3, dm.getDeviceSecurityInfo().size());
    }
}
