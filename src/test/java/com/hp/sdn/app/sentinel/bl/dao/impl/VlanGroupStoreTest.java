/*
 * Tests VlanGroupStore directly, on the keyspace of a launcher started over a fresh temporary
 * directory. Groups are added, replaced by modify, found by id, listed and deleted, and a second
 * store on the same keyspace must still read the stored row. stop shuts the launcher down first,
 * then deletes the directory's direct entries and then the directory itself.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.launcher.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VlanGroupStoreTest {

    private File dataDir;

    @Before
    public void start() throws Exception {
        dataDir = Files.createTempDirectory("sentinel").toFile();
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
    }

    @After
    public void stop() {
        Launcher.stop();
        for (File f : dataDir.listFiles()) {
            f.delete();
        }
        dataDir.delete();
    }

    @Test
    public void groupsAreAddedModifiedFoundAndDeleted() throws Exception {
        VlanGroupStore store = new VlanGroupStore(Launcher.service(KeyspaceProviderService.class).get());
        VlanGroup staff = new VlanGroup("g1", "staff", Set.of(20, 10));
        VlanGroup guests = new VlanGroup("g2", "guests", Set.of(30));
        store.add(staff);
        store.add(guests);
        assertEquals(staff, store.findById("g1"));

        VlanGroup fewer = new VlanGroup("g1", "staff", Set.of(10));
        // modify replaces g1 whole, so its VLANs become {10}; the list is compared as a set
        // because its order is not asserted here.
        store.modify(fewer);
        assertEquals(Set.of(fewer, guests), Set.copyOf(store.getEntryList()));

        store.delete("g2");
        assertNull(store.findById("g2"));
        // With a single entry left, the list can be compared exactly.
        assertEquals(List.of(fewer), store.getEntryList());
        // A second store on the same keyspace finds the table and its rows.
        assertEquals(fewer, new VlanGroupStore(Launcher.service(KeyspaceProviderService.class).get()).findById("g1"));
    }
}
