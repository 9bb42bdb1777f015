package com.hp.sdn.app.sentinel.model;

import com.google.common.collect.Range;

import org.joda.time.LocalDate;

/**
 * A named holiday. Its date is held as the epoch milliseconds of the day's start in the server's
 * time zone.
 */
public class HolidayInfo {

    private final String id;
    private final String name;
    private final long date;

    public HolidayInfo(String id, String name, long date) {
        this.id = id;
        this.name = name;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getDateAsLong() {
        return date;
    }

    public LocalDate getDate() {
        return new LocalDate(date);
    }

    /** The date as {@code yyyy/MM/dd}. */
    public String getFormattedDate() {
        return getDate().toString("yyyy/MM/dd");
    }

    /** The whole day, from its start (included) to the next day's start (excluded). */
    public Range<Long> dateAsRange() {
        LocalDate day = getDate();
        return Range.closedOpen(day.toDateTimeAtStartOfDay().getMillis(),
                day.plusDays(1).toDateTimeAtStartOfDay().getMillis());
    }
}
