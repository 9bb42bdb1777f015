/*
 * Exercises the custom list configuration service on a launcher started over a fresh temporary
 * data directory for each test. A handler registered on the application context queues every
 * change event, and assertPosted takes them off the queue in the order they were posted. One test
 * walks a list through add, update, read and delete, then restarts on the same configuration to
 * check what was stored. The other drops the backing tables and expects the add to fail as a
 * persistence failure with no event posted.
 */
package com.hp.sdn.app.sentinel.bl.customlist.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.CustomListMetaData.ListType;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.tuple.Pair;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.StringSerializer;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CustomListConfigManagerTest {

    /**
     * Filled by the handler registered in start, so tests can wait for each event with a timeout.
     */
    private final BlockingQueue<PolicyArtifactChangeEvent> events = new LinkedBlockingQueue<>();
    /**
     * Kept so that a test can start the launcher a second time on the same data directory.
     */
    private Map<String, Map<String, Object>> config;
    private CustomListConfigService lists;

    @Before
    public void start() throws Exception {
        config = Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", Files.createTempDirectory("sentinel").toString()));
        Launcher.start(config);
        lists = Launcher.service(CustomListConfigService.class);
        Launcher.service(ApplicationContext.class).addHandler(PolicyArtifactChangeEvent.class, events::add);
    }

    @After
    public void stop() {
        Launcher.stop();
    }

    private void assertPosted(String id) throws InterruptedException {
        // poll returns null when nothing arrives within five seconds, so a missing event shows up
        // as a NullPointerException on e.type() rather than as an assertion message.
        PolicyArtifactChangeEvent e = events.poll(5, TimeUnit.SECONDS);
        assertEquals(PolicyArtifactChangeEvent.Type.CUSTOMLIST_CHANGED, e.type());
        assertEquals(id, e.payload());
    }

    @Test
    public void addUpdateReadDeleteList() throws Exception {
        CustomListMetaData meta = new CustomListMetaData("bl-1", "bad", ListType.Blacklist, "bad sites");
        lists.addCustomList(meta, List.of(Pair.valueOf("a.example", true), Pair.valueOf("b.example", false)));
        assertPosted("bl-1");

        // The second list holds the domains to add and the third the domains to remove: after the
        // call a.example is gone, c.example is new and b.example is unchanged, as the assertion
        // below on getDomains expects.
        lists.updateCustomList(new CustomListMetaData("bl-1", "worse", ListType.Blacklist, "worse sites"),
                List.of(Pair.valueOf("c.example", true)), List.of(Pair.valueOf("a.example", true)));
        assertPosted("bl-1");

        CustomListMetaData read = lists.getMetaData("bl-1");
        assertEquals("worse", read.getListName());
        assertEquals("Blacklist", read.getListType());
        assertEquals(Set.of(Pair.valueOf("b.example", false), Pair.valueOf("c.example", true)),
                Set.copyOf(lists.getDomains("bl-1")));
        // Only domains flagged true count as active: b.example is false, so c.example alone
        // remains.
        assertEquals(Set.of("c.example"), lists.getAllActiveDomains("bl-1"));
        assertTrue(lists.loadAllMetaData().stream().anyMatch(m -> m.getId().equals("default-whitelist-id")));
        // Two lists: bl-1 and the seeded default whitelist.
        assertEquals(2, lists.loadAllMetaData().size());

        lists.deleteCustomList("bl-1");
        assertPosted("bl-1");
        assertNull(lists.getMetaData("bl-1"));
        assertTrue(lists.getDomains("bl-1").isEmpty());

        // A second start on the same keyspace finds the tables and keeps the lists.
        Launcher.stop();
        Launcher.start(config);
        // With bl-1 deleted, the seeded default whitelist is the only list found after the
        // restart, so the delete was stored and the seed is not added twice.
        assertEquals(1, Launcher.service(CustomListConfigService.class).loadAllMetaData().size());
    }

    @Test
    public void failedWriteIsReportedAsPersistenceFailure() throws Exception {
        // This handle serves only to reach prepareQuery for raw CQL; each statement names its own
        // table.
        ColumnFamily<String, String> cf = ColumnFamily.newColumnFamily("x", StringSerializer.get(),
                StringSerializer.get());
        // Both tables go, so that the next start creates them again.
        for (String table : List.of("customlist", "customlistdomains")) {
            Launcher.service(ApplicationContext.class).get().prepareQuery(cf)
                    .withCql("DROP TABLE " + table).execute();
        }
        // With the tables gone, the add must fail with reason PERSISTENCE; if it succeeds, fail
        // stops the test.
        try {
            lists.addCustomList(new CustomListMetaData("wl-1", "ok", ListType.Whitelist, ""),
                    List.of(Pair.valueOf("d.example", true)));
            fail("expected a persistence failure");
        } catch (CompletionException e) {
            assertEquals(CompletionException.FailureReason.PERSISTENCE, e.getReason());
        }
        // A failed write must post no change event; the short poll waits 200 ms and expects null.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }
}
