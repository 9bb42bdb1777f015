package com.hp.sdn.app.sentinel.model;

import com.google.common.collect.RangeSet;

import java.util.EnumSet;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * When a policy applies: a date span (or no end), a daily time window (or all day), the days of
 * the week, and whether holidays count. Times are read in the server's time zone, or in UTC when
 * the schedule does not use the server's zone. Two schedules are equal when these parameters
 * are, whatever their id, name and description.
 */
public class ScheduleInfo {

    /** The default schedule: every day, all day, holidays included, with no end. */
    public static final ScheduleInfo ALWAYS_INSTANCE = new ScheduleInfo("default-always-uid", "Always",
            "Default schedule", new LocalDate(1970, 1, 1), new LocalDate(9999, 12, 31),
            new LocalTime(0, 0), new LocalTime(23, 59), true, true, true, true,
            EnumSet.allOf(Days.class));

    private final String id;
    private final String name;
    private final String description;
    private final LocalDate startDate;
    private final LocalDate endDate;
    private final LocalTime fromTime;
    private final LocalTime toTime;
    private final boolean allDay;
    private final boolean noEndDate;
    private final boolean onHolidays;
    private final boolean serverTimeZone;
    private final EnumSet<Days> daysOfWeek;

    public ScheduleInfo(String id, String name, String description, LocalDate startDate,
                        LocalDate endDate, LocalTime fromTime, LocalTime toTime, boolean allDay,
                        boolean noEndDate, boolean onHolidays, boolean serverTimeZone,
                        EnumSet<Days> daysOfWeek) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.allDay = allDay;
        this.noEndDate = noEndDate;
        this.onHolidays = onHolidays;
        this.serverTimeZone = serverTimeZone;
        this.daysOfWeek = daysOfWeek;
    }

    public static ScheduleInfo alwaysInstance() {
        return ALWAYS_INSTANCE;
    }

    /**
     * True when the time falls in the schedule: on or after the start date, not after the end
     * date (if any), on a selected day, inside [from, to) unless all day, and not on a holiday
     * unless the schedule runs on holidays. A null holiday set holds no holidays.
     */
    public boolean isInRange(long ts, RangeSet<Long> holidays) {
        if (!onHolidays && holidays != null && holidays.contains(ts)) {
            return false;
        }
        DateTime t = new DateTime(ts, zone());
        LocalDate day = t.toLocalDate();
        if (day.isBefore(startDate) || (!noEndDate && day.isAfter(endDate))
                || !daysOfWeek.contains(Days.dayFromIsoDay(t.getDayOfWeek()))) {
            return false;
        }
        LocalTime time = t.toLocalTime();
        return allDay || (!time.isBefore(fromTime) && time.isBefore(toTime));
    }

    /** True when the schedule has an end date and it is before today. */
    public boolean hasExpired() {
        return !noEndDate && endDate.isBefore(new LocalDate(zone()));
    }

    private DateTimeZone zone() {
        return serverTimeZone ? DateTimeZone.getDefault() : DateTimeZone.UTC;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public LocalTime getFromTime() {
        return fromTime;
    }

    public LocalTime getToTime() {
        return toTime;
    }

    public boolean allDay() {
        return allDay;
    }

    public boolean noEndDate() {
        return noEndDate;
    }

    public boolean onHolidays() {
        return onHolidays;
    }

    public boolean useServerTimeZone() {
        return serverTimeZone;
    }

    public EnumSet<Days> getDaysOfWeek() {
        return daysOfWeek;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScheduleInfo)) {
            return false;
        }
        ScheduleInfo s = (ScheduleInfo) o;
        return startDate.equals(s.startDate) && endDate.equals(s.endDate)
                && fromTime.equals(s.fromTime) && toTime.equals(s.toTime) && allDay == s.allDay
                && noEndDate == s.noEndDate && onHolidays == s.onHolidays
                && serverTimeZone == s.serverTimeZone && daysOfWeek.equals(s.daysOfWeek);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, endDate, fromTime, toTime, allDay, noEndDate, onHolidays,
                serverTimeZone, daysOfWeek);
    }
}
