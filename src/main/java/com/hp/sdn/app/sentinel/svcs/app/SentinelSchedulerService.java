package com.hp.sdn.app.sentinel.svcs.app;

import org.joda.time.LocalDate;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.calendar.HolidayCalendar;

/**
 * The application's job scheduler (in memory, so job data may hold live services), with one
 * holiday calendar named {@link #HOLIDAYS} that triggers may name to skip holidays.
 */
public interface SentinelSchedulerService {

    /** The name of the holiday calendar. */
    String HOLIDAYS = "Holidays";

    /** Sets the holiday calendar, replacing the current one. */
    void addHolidayCalendar(HolidayCalendar calendar) throws SchedulerException;

    /** Adds the day to the holiday calendar; the triggers that use it skip the day from now on. */
    void addHoliday(LocalDate date) throws SchedulerException;

    void removeHoliday(LocalDate date) throws SchedulerException;

    /**
     * Schedules the job, with the data added to its own, under the trigger, and tells the listener
     * when it runs. A job of the same key is replaced, with its triggers.
     */
    void scheduleJob(JobDataMap dataMap, JobDetail job, JobListener listener, Trigger trigger)
            throws SchedulerException;

    /** Deletes the job and its triggers; an unknown key is ignored. */
    void unScheduleJob(JobKey key) throws SchedulerException;
}
