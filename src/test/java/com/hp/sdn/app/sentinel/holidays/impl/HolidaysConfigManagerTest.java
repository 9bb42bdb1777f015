/*
 * Checks the holiday configuration service end to end: its stored list, the day ranges it reports,
 * and the change events it posts. @Before starts the launcher in a fresh directory and routes
 * every PolicyArtifactChangeEvent into a queue. assertPosted takes events from that queue in order
 * and compares each type and date payload. Refused calls must raise a CompletionException with the
 * expected reason and post nothing. Counts are measured against what the store holds at the start,
 * not against an empty store.
 */
package com.hp.sdn.app.sentinel.holidays.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.RangeSet;
import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException.FailureReason;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent.Type;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.persistence.cassandra.InMemoryKeyspace;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.StringSerializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HolidaysConfigManagerTest {

    private final BlockingQueue<PolicyArtifactChangeEvent> events = new LinkedBlockingQueue<>();
    private Path dir;
    private HolidaysConfigService holidays;

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("sentinel");
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dir.toString())));
        holidays = Launcher.service(HolidaysConfigService.class);
        // The queue is filled from the handler, so assertPosted can wait for events that arrive
        // asynchronously.
        Launcher.service(ApplicationContext.class).addHandler(PolicyArtifactChangeEvent.class, events::add);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    private static long day(int year, int month, int day) {
        // Midnight at the start of that day in the default time zone, as epoch milliseconds.
        return new LocalDate(year, month, day).toDateTimeAtStartOfDay().getMillis();
    }

    private void assertPosted(Type type, String dates) throws InterruptedException {
        // poll gives null after 5 s without an event, and the next line then fails the test.
        PolicyArtifactChangeEvent e = events.poll(5, TimeUnit.SECONDS);
        assertEquals(type, e.type());
        assertEquals(dates, e.payload());
    }

    private static void assertInvalid(Runnable call) {
        assertRefused(CompletionException.FailureReason.INVALID, call);
    }

    private static void assertRefused(CompletionException.FailureReason reason, Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, not CompletionException, so a call that is not refused
            // escapes the catch and fails the test.
            fail("expected a refusal");
        } catch (CompletionException e) {
            assertEquals(reason, e.getReason());
        }
    }

    @Test
    public void addUpdateDeleteHolidays() throws Exception {
        int stored = holidays.loadAll().size();
        int ranges = holidays.holidays().asRanges().size();
        holidays.add(new HolidayInfo("h-1", "New Year", day(2031, 1, 1)));
        assertPosted(Type.HOLIDAY_ADDED, "2031/01/01");
        holidays.add(new HolidayInfo("h-2", "Labour Day", day(2031, 5, 1)));
        assertPosted(Type.HOLIDAY_ADDED, "2031/05/01");

        RangeSet<Long> days = holidays.holidays();
        assertEquals(ranges + 2, days.asRanges().size());
        // A time 23 hours into 1 January is still inside, so each range covers the whole day.
        assertTrue(days.contains(day(2031, 1, 1) + 23 * 3600_000L));
        // The next midnight falls outside, so ranges of adjacent days stay apart.
        assertFalse(days.contains(day(2031, 1, 2)));

        holidays.update(new HolidayInfo("h-2", "May Day", day(2031, 5, 2)));
        // An update's payload lists the old date, then the new one, separated by ";".
        assertPosted(Type.HOLIDAY_UPDATED, "2031/05/01;2031/05/02");
        assertTrue(holidays.loadAll().stream().map(HolidayInfo::getName).collect(Collectors.toSet())
                .containsAll(Set.of("New Year", "May Day")));

        holidays.delete("h-1");
        assertPosted(Type.HOLIDAY_DELETED, "2031/01/01");
        // Of the two added holidays, only h-2 remains.
        assertEquals(stored + 1, holidays.loadAll().size());
        assertTrue(holidays.holidays().contains(day(2031, 5, 2)));
    }

    @Test
    public void duplicatesRefused() throws Exception {
        int stored = holidays.loadAll().size();
        holidays.add(new HolidayInfo("h-3", "Christmas", day(2032, 12, 25)));
        assertPosted(Type.HOLIDAY_ADDED, "2032/12/25");
        holidays.add(new HolidayInfo("h-4", "Boxing Day", day(2032, 12, 26)));
        assertPosted(Type.HOLIDAY_ADDED, "2032/12/26");

        // A repeated name on another date is refused.
        assertInvalid(() -> holidays.add(new HolidayInfo("h-5", "Christmas", day(2032, 12, 24))));
        // A repeated date under another name is refused.
        assertInvalid(() -> holidays.add(new HolidayInfo("h-5", "Christmas Day", day(2032, 12, 25))));
        // Moving an existing holiday onto a date already taken is refused too.
        assertInvalid(() -> holidays.update(new HolidayInfo("h-4", "Boxing Day", day(2032, 12, 25))));
        // Refused calls post no event; 200 ms is how long the test waits for one.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(stored + 2, holidays.loadAll().size());
    }

    @Test
    public void failedSaveIsReported() throws Exception {
        InMemoryKeyspace ks = (InMemoryKeyspace) Launcher.service(ApplicationContext.class).get();
        holidays.add(new HolidayInfo("h-6", "Easter", day(2033, 4, 17)));
        assertPosted(Type.HOLIDAY_ADDED, "2033/04/17");
        ks.failStatements("insert");
        try {
            // With inserts failing, add is refused with PERSISTENCE.
            assertRefused(FailureReason.PERSISTENCE, () -> holidays.add(new HolidayInfo("h-7", "Whit Monday", day(2033, 6, 6))));
            // update is refused with PERSISTENCE as well while inserts fail.
            assertRefused(FailureReason.PERSISTENCE, () -> holidays.update(new HolidayInfo("h-6", "Easter Monday", day(2033, 4, 18))));
        } finally {
            ks.failStatements(null);
        }
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedActivationRegistersNoService() throws Exception {
        InMemoryKeyspace ks = (InMemoryKeyspace) Launcher.service(ApplicationContext.class).get();
        Launcher.stop();
        // Dropped while stopped, so the next start has to create the table, and that create is
        // made to fail.
        ks.prepareQuery(ColumnFamily.newColumnFamily("holidays", StringSerializer.get(), StringSerializer.get()))
                .withCql("DROP TABLE holidays").execute();
        ks.failStatements("create");
        try {
            Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                    Map.of("data.dir", dir.toString())));
        } finally {
            ks.failStatements(null);
        }
        // A failed activation registers no service.
        assertNull(Launcher.service(HolidaysConfigService.class));
    }
}
