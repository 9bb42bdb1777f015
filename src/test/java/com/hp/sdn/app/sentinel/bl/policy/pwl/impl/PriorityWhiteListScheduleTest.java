/*
 * Checks two things. ScheduleTriggerBuilder turns a schedule into Quartz triggers: an apply
 * trigger at the start time and a remove trigger at the end time, on each chosen weekday inside
 * the date range. PriorityWhiteListManager.isOverlapping reports an overlap only when the time
 * windows, the date ranges and the weekdays all intersect. Expected fire times are UTC instants
 * built by utc() and compared with the first ten fire times that TriggerUtils computes.
 */
package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.svcs.app.ScheduleTriggerBuilder;
import com.hp.sdn.app.sentinel.svcs.app.TriggerType;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.spi.OperableTrigger;

/**
 * The triggers built from schedules, and the overlap rule of schedules.
 */
public class PriorityWhiteListScheduleTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own builder.
     */
    private final ScheduleTriggerBuilder builder = new ScheduleTriggerBuilder();
    /**
     * One key serves every trigger, because computing fire times does not look at the key.
     */
    private final TriggerKey key = TriggerKey.triggerKey("t");

    /** A schedule in UTC, not on holidays. */
    private static ScheduleInfo schedule(String from, String to, boolean allDay, String start, String end,
            Days... days) {
        // EnumSet.copyOf on a List throws IllegalArgumentException when the list is empty, so
        // every call must pass at least one day.
        return new ScheduleInfo("s", "s", "", LocalDate.parse(start), LocalDate.parse(end), LocalTime.parse(from),
                LocalTime.parse(to), allDay, false, false, false, EnumSet.copyOf(List.of(days)));
    }

    private static List<Date> fireTimes(Trigger t) {
        // A null calendar means no excluded days are applied when the times are computed. The
        // limit of ten caps the list for a trigger with no end.
        return TriggerUtils.computeFireTimes((OperableTrigger) t, null, 10);
    }

    /**
     * Each text must carry a zone, as in "2030-01-07T09:30Z", so the resulting instants are in UTC
     * and do not depend on the machine's zone.
     */
    private static List<Date> utc(String... times) {
        return Stream.of(times).map(t -> DateTime.parse(t).toDate()).collect(Collectors.toList());
    }

    @Test
    public void triggersFollowTheSchedule() {
        // 2030-01-07 is a Monday, so Monday and Wednesday up to 2030-01-16 give the 7th, 9th, 14th
        // and 16th. The end date is included, which makes four fires.
        ScheduleInfo s = schedule("09:30", "17:00", false, "2030-01-07", "2030-01-16", Days.MON, Days.WED);
        Trigger apply = builder.getTriggerForSchedule(s, key, TriggerType.APPLY_TRIGGER, "Holidays");
        // The calendar name handed to the builder is kept on the trigger as it is.
        assertEquals("Holidays", apply.getCalendarName());
        assertEquals(utc("2030-01-07T09:30Z", "2030-01-09T09:30Z", "2030-01-14T09:30Z", "2030-01-16T09:30Z"),
                fireTimes(apply));
        assertEquals(utc("2030-01-07T17:00Z", "2030-01-09T17:00Z", "2030-01-14T17:00Z", "2030-01-16T17:00Z"),
                fireTimes(builder.getTriggerForSchedule(s, key, TriggerType.REMOVE_TRIGGER, null)));
        // An all-day schedule fires at 00:00 and again at 12:00 of each chosen day. 2030-01-13 is
        // a Sunday, so only the 12th fires.
        ScheduleInfo allDay = schedule("00:00", "23:59", true, "2030-01-12", "2030-01-13", Days.SAT);
        assertEquals(utc("2030-01-12T00:00Z", "2030-01-12T12:00Z"),
                fireTimes(builder.getTriggerForSchedule(allDay, key, TriggerType.APPLY_TRIGGER, null)));

        // a schedule in force fires at once (its first fire time is past); a one-shot fires once, now
        Date now = new Date();
        // The always schedule has a first fire time that is not after now, so Quartz fires it as
        // soon as it is scheduled.
        assertFalse(fireTimes(builder.getTriggerForSchedule(ScheduleInfo.ALWAYS_INSTANCE, key,
                TriggerType.APPLY_TRIGGER, null)).get(0).after(now));
        List<Date> once = fireTimes(builder.getTriggerForOnce(key, null));
        assertEquals(1, once.size());
        // The one-shot fires within a second of being built.
        assertTrue(once.get(0).getTime() - now.getTime() < 1000);
    }

    @Test
    public void schedulesOverlapWhenTimesDatesAndDaysAllDo() {
        PriorityWhiteListManager m = new PriorityWhiteListManager();
        ScheduleInfo a = schedule("09:00", "12:00", false, "2030-01-01", "2030-06-30", Days.MON, Days.TUE);
        // 09:00–12:00 and 11:00–13:00 share 11:00–12:00. The date ranges share March to June, and
        // Tuesday is in both day sets, so all three tests pass.
        assertTrue(m.isOverlapping(a, schedule("11:00", "13:00", false, "2030-03-01", "2030-12-31", Days.TUE)));
        // Windows that only touch, one ending at 12:00 and the next starting at 12:00, do not
        // overlap.
        assertFalse(m.isOverlapping(a, schedule("12:00", "13:00", false, "2030-01-01", "2030-06-30", Days.MON)));
        // The ranges meet at 2030-06-30 and 2030-07-01 without sharing a date, so there is no
        // overlap even though the times and Monday match.
        assertFalse(m.isOverlapping(a, schedule("10:00", "11:00", false, "2030-07-01", "2030-12-31", Days.MON)));
        // dates include their end: two schedules of one same day overlap
        assertTrue(m.isOverlapping(schedule("09:00", "12:00", false, "2030-01-07", "2030-01-07", Days.MON),
                schedule("11:00", "13:00", false, "2030-01-07", "2030-01-07", Days.MON)));
        // The times and dates match here, but Wednesday is in neither set, so there is no overlap.
        assertFalse(m.isOverlapping(a, schedule("10:00", "11:00", false, "2030-01-01", "2030-06-30", Days.WED)));
    }
}
