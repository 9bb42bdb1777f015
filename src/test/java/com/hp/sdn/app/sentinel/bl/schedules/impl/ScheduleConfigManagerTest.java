/*
 * Starts the application through Launcher for each test with a fresh data directory and checks
 * ScheduleConfigService. Every PolicyArtifactChangeEvent is collected into a queue. Each
 * successful add, update or delete must post one SCHEDULE_CHANGED event that carries the
 * schedule's id. Refused calls must throw CompletionException with reason INVALID and post
 * nothing. Storage failures are injected through InMemoryKeyspace and must surface as reason
 * PERSISTENCE, with no event and nothing stored.
 */
package com.hp.sdn.app.sentinel.bl.schedules.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException.FailureReason;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.persistence.cassandra.InMemoryKeyspace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScheduleConfigManagerTest {

    /**
     * The application's handler adds events here while the test thread polls with a timeout, so a
     * blocking queue carries them between the two.
     */
    private final BlockingQueue<PolicyArtifactChangeEvent> events = new LinkedBlockingQueue<>();
    private Path dir;
    private ScheduleConfigService schedules;

    @Before
    public void start() throws Exception {
        // Each test gets a new directory, so schedules stored by one test are not seen by the
        // next.
        dir = Files.createTempDirectory("sentinel");
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dir.toString())));
        schedules = Launcher.service(ScheduleConfigService.class);
        // The handler is registered only after start, so events posted while the application
        // starts are not collected.
        Launcher.service(ApplicationContext.class).addHandler(PolicyArtifactChangeEvent.class, events::add);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        // Reverse order visits files before the directories that hold them. File.delete fails on a
        // directory that is not empty.
        Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    /**
     * Every schedule runs from 2030-01-07 to 2030-12-31 and ends at half past toHour. For example,
     * 9 and 17 give 09:00–17:30.
     */
    private static ScheduleInfo sched(String id, String name, int fromHour, int toHour, EnumSet<Days> days) {
        return new ScheduleInfo(id, name, "", new LocalDate(2030, 1, 7), new LocalDate(2030, 12, 31),
                new LocalTime(fromHour, 0), new LocalTime(toHour, 30), false, false, false, true, days);
    }

    private void assertPosted(String id) throws InterruptedException {
        // poll returns null after five seconds without an event. e.type() then throws
        // NullPointerException, which fails the test.
        PolicyArtifactChangeEvent e = events.poll(5, TimeUnit.SECONDS);
        assertEquals(PolicyArtifactChangeEvent.Type.SCHEDULE_CHANGED, e.type());
        assertEquals(id, e.payload());
    }

    private static void assertInvalid(Runnable call) {
        assertRefused(CompletionException.FailureReason.INVALID, call);
    }

    /**
     * fail throws AssertionError, not CompletionException, so a call that is not refused escapes
     * the catch and fails the test.
     */
    private static void assertRefused(CompletionException.FailureReason reason, Runnable call) {
        try {
            call.run();
            fail("expected a refusal");
        } catch (CompletionException e) {
            assertEquals(reason, e.getReason());
        }
    }

    @Test
    public void addFindUpdateDeleteSchedules() throws Exception {
        // The counts below are taken relative to whatever is already stored, rather than as
        // absolute numbers.
        int stored = schedules.loadAll().size();
        ScheduleInfo work = sched("s-1", "Work", 9, 17, EnumSet.range(Days.MON, Days.FRI));
        schedules.add(work);
        assertPosted("s-1");
        // No day selected: stored as "[]" and still listed.
        schedules.add(sched("s-2", "Never", 20, 22, EnumSet.noneOf(Days.class)));
        assertPosted("s-2");

        assertEquals(stored + 2, schedules.loadAll().size());
        // The default id finds the always schedule even though this test never added it.
        assertEquals(ScheduleInfo.alwaysInstance(), schedules.findById("default-always-uid"));
        assertEquals(work, schedules.findById("s-1"));
        // The name is matched without regard to case: "NEVER" finds "Never".
        assertEquals("s-2", schedules.findByName("NEVER").getId());
        // With a null id and name, the lookup still finds s-1 by its times, dates and days alone.
        assertEquals("s-1", schedules.findSchedule(sched(null, null, 9, 17, EnumSet.range(Days.MON, Days.FRI))).getId());

        // An update replaces the name, the times and the days. 8 and 12 read back as 12:30 because
        // of the helper's half past.
        schedules.update(sched("s-1", "Mornings", 8, 12, EnumSet.of(Days.SAT)));
        assertPosted("s-1");
        ScheduleInfo read = schedules.findById("s-1");
        assertEquals("Mornings", read.getName());
        assertEquals(new LocalTime(12, 30), read.getToTime());
        assertEquals(EnumSet.of(Days.SAT), read.getDaysOfWeek());

        schedules.delete("s-2");
        assertPosted("s-2");
        assertNull(schedules.findById("s-2"));
        assertEquals(stored + 1, schedules.loadAll().size());
    }

    @Test
    public void refusals() throws Exception {
        int stored = schedules.loadAll().size();
        // The always schedule can be neither deleted nor updated.
        assertInvalid(() -> schedules.delete("default-always-uid"));
        assertInvalid(() -> schedules.update(sched("default-always-uid", "Always", 1, 2, EnumSet.of(Days.MON))));

        schedules.add(sched("s-3", "Evenings", 18, 21, EnumSet.of(Days.TUE)));
        assertPosted("s-3");
        // s-4 has other id and name but the same times, dates and days as s-3, and it is refused.
        assertInvalid(() -> schedules.add(sched("s-4", "Copy", 18, 21, EnumSet.of(Days.TUE))));
        // 2030-01-07 to 2030-01-09 runs Monday to Wednesday, so Friday never comes.
        assertInvalid(() -> schedules.add(new ScheduleInfo("s-5", "Short", "", new LocalDate(2030, 1, 7),
                new LocalDate(2030, 1, 9), new LocalTime(9, 0), new LocalTime(10, 0), false, false, false,
                true, EnumSet.of(Days.FRI))));
        // Waiting 200 ms with no event shows that none of the refusals posted one. The count shows
        // that only s-3 was stored.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(stored + 1, schedules.loadAll().size());
    }

    @Test
    public void failedSaveIsReported() throws Exception {
        // The keyspace the application uses is cast to InMemoryKeyspace, so the test can make
        // statements fail.
        InMemoryKeyspace ks = (InMemoryKeyspace) Launcher.service(ApplicationContext.class).get();
        schedules.add(sched("s-6", "Lunch", 12, 13, EnumSet.of(Days.WED)));
        assertPosted("s-6");
        ks.failStatements("insert");
        try {
            assertRefused(FailureReason.PERSISTENCE, () -> schedules.add(sched("s-7", "Nights", 0, 5, EnumSet.of(Days.SUN))));
            // The update is refused too while "insert" statements fail, so an update goes through
            // the same failing statements as an add.
            assertRefused(FailureReason.PERSISTENCE, () -> schedules.update(sched("s-6", "Lunch", 11, 13, EnumSet.of(Days.WED))));
        } finally {
            // Clearing the failure in finally keeps it from reaching stop() and later tests, even
            // when an assertion above fails.
            ks.failStatements(null);
        }
        // Failed saves post no event, and s-7 was not stored.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        assertNull(schedules.findById("s-7"));
    }
}
