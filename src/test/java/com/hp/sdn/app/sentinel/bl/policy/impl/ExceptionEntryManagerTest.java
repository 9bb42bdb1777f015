/*
 * Tests the exception end-point table through the launcher. Each test starts the application on a
 * fresh temporary data directory, changes the table through its service, and checks the events
 * posted for each change and what the table then holds. Events are queued by a handler, so the
 * test reads them with posted() in the order the changes were made. Restarting the launcher on the
 * same configuration shows what the table kept on disk.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.InvalidTableOperation;
import com.hp.sdn.app.sentinel.messages.ExceptionEntryEvent;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExceptionEntryManagerTest {

    /**
     * Unbounded, so no event is lost while a test is still busy between checks; posted() takes
     * them one at a time with a timeout.
     */
    private final BlockingQueue<ExceptionEntryEvent> events = new LinkedBlockingQueue<>();
    private Path dir;
    private Map<String, Map<String, Object>> config;
    private ExceptionEndPointService table;

    @Before
    public void start() throws Exception {
        // A new directory per test keeps one test's stored table from showing up in the next.
        dir = Files.createTempDirectory("sentinel");
        config = Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dir.toString()));
        Launcher.start(config);
        table = Launcher.service(ExceptionEndPointService.class);
        Launcher.service(ApplicationContext.class).addHandler(ExceptionEntryEvent.class, events::add);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        // Reverse order visits a directory's contents before the directory itself, so files are
        // deleted before the directories that hold them.
        Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    private ExceptionEntryEvent posted(ExceptionEntryEvent.Type type, String id) throws InterruptedException {
        // If no event arrives within five seconds, poll returns null and the next line fails the
        // test.
        ExceptionEntryEvent e = events.poll(5, TimeUnit.SECONDS);
        assertEquals(type, e.type());
        assertEquals(id, e.payload().id);
        return e;
    }

    @Test
    public void addModifyDeleteSurvivesRestart() throws Exception {
        table.add(new ExceptionEntry("e-1", "localhost"));
        // The proxy "localhost" is resolved, so the entry carried by the event holds the loopback
        // IPv4 address.
        assertEquals(IpAddress.LOOPBACK_IPv4, posted(ExceptionEntryEvent.Type.ADDED, "e-1").payload().ip);
        table.add(new ExceptionEntry("e-2", "127.0.0.2"));
        posted(ExceptionEntryEvent.Type.ADDED, "e-2");
        table.modify(new ExceptionEntry("e-2", "127.0.0.3"));
        // The modified event keeps the entry as it was before the change, so its proxy is still
        // the old value.
        assertEquals("127.0.0.2", posted(ExceptionEntryEvent.Type.MODIFIED, "e-2").getOriginal().proxy);
        table.delete("e-1");
        posted(ExceptionEntryEvent.Type.DELETED, "e-1");
        assertNull(table.findById("e-1"));

        // Starting again on the same config reloads the table from the same data directory. Only
        // e-2 should remain, with its modified proxy and the address resolved from it.
        Launcher.stop();
        Launcher.start(config);
        List<ExceptionEntry> entries = Launcher.service(ExceptionEndPointService.class).getEntryList();
        assertEquals(1, entries.size());
        assertEquals("127.0.0.3", entries.get(0).proxy);
        assertEquals(IpAddress.valueOf("127.0.0.3"), entries.get(0).ip);
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * The thrown class must match exactly, so a subclass fails. The AssertionError from fail is an
     * Error, not an Exception, so the catch lets it through.
     */
    private static void assertRefused(Class<? extends Exception> refusal, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + refusal.getSimpleName());
        } catch (Exception e) {
            assertEquals(refusal, e.getClass());
        }
    }

    @Test
    public void duplicateIdOrProxyRefused() throws Exception {
        table.add(new ExceptionEntry("e-3", "127.0.0.4"));
        table.add(new ExceptionEntry("e-4", "127.0.0.5"));
        // A reused id is refused with InvalidTableOperation. A reused proxy is refused with
        // IllegalArgumentException, also when modify would move e-4 onto e-3's proxy.
        assertRefused(InvalidTableOperation.class, () -> table.add(new ExceptionEntry("e-3", "127.0.0.6")));
        assertRefused(IllegalArgumentException.class, () -> table.add(new ExceptionEntry("e-5", "127.0.0.4")));
        assertRefused(IllegalArgumentException.class, () -> table.modify(new ExceptionEntry("e-4", "127.0.0.4")));
        // The refused calls left both entries as they were.
        assertEquals(2, table.getEntryList().size());
        assertEquals("127.0.0.5", table.findById("e-4").proxy);
    }

    @Test
    public void failedSaveIsRefusedAndUndone() throws Exception {
        // A directory in the place of the table's temporary file makes the save fail. The add must
        // then be refused, and the entry must not be kept in memory.
        Files.createDirectory(dir.resolve(ExceptionEntryManager.EXCEPTION_TABLE_NAME + ".tmp"));
        assertRefused(CompletionException.class, () -> table.add(new ExceptionEntry("e-6", "127.0.0.7")));
        assertNull(table.findById("e-6"));
    }
}
