/*
 * Builds the Quartz scheduler from explicit properties on activation and starts it, so triggers
 * fire only after that. Holiday changes read the stored calendar, change a copy of it and store it
 * back with triggers updated. Scheduling first deletes any job of the same key, so a policy's job
 * is replaced rather than refused. Both scheduleJob and unScheduleJob lock the instance, so a
 * replacement and a deletion of one key never interleave.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.hp.sdn.app.sentinel.svcs.app.SentinelSchedulerService;

import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.LocalDate;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.calendar.HolidayCalendar;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.simpl.RAMJobStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's Quartz scheduler: jobs and triggers kept in memory, a small pool of job
 * threads, and the holiday calendar. Started on activation, shut down on deactivation. Replacing
 * and deleting jobs are serialized, since the job store stores a job and its trigger in two steps.
 */
@Component(immediate = true)
@Service
public class SentinelSchedulerManager implements SentinelSchedulerService {

    private static final Logger log = LoggerFactory.getLogger(SentinelSchedulerManager.class);

    private Scheduler scheduler;

    @Activate
    protected void activate() throws SchedulerException {
        Properties props = new Properties();
        props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "SentinelScheduler");
        props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
        // At most four jobs run at once; a fifth that is due waits for a free thread.
        props.setProperty("org.quartz.threadPool.threadCount", "4");
        // Turns off Quartz's check for newer versions, which would contact a remote server at
        // startup.
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        scheduler.start();
        log.info("Scheduler started");
    }

    @Deactivate
    protected void deactivate() throws SchedulerException {
        // shutdown() with no argument returns without waiting for running jobs to finish.
        scheduler.shutdown();
    }

    @Override
    public void addHolidayCalendar(HolidayCalendar calendar) throws SchedulerException {
        // Replaces any calendar of that name, and updateTriggers recomputes the next fire times of
        // triggers that already use it.
        scheduler.addCalendar(HOLIDAYS, calendar, true, true);
    }

    @Override
    public void addHoliday(LocalDate date) throws SchedulerException {
        HolidayCalendar calendar = holidays();
        // toDate gives the start of that day in the default time zone; HolidayCalendar then
        // excludes the whole day.
        calendar.addExcludedDate(date.toDate());
        addHolidayCalendar(calendar);
    }

    @Override
    public void removeHoliday(LocalDate date) throws SchedulerException {
        HolidayCalendar calendar = holidays();
        calendar.removeExcludedDate(date.toDate());
        addHolidayCalendar(calendar);
    }

    private HolidayCalendar holidays() throws SchedulerException {
        HolidayCalendar calendar = (HolidayCalendar) scheduler.getCalendar(HOLIDAYS);
        // Starts an empty calendar when none was stored yet, so the first addHoliday creates it.
        return calendar == null ? new HolidayCalendar() : calendar;
    }

    @Override
    public synchronized void scheduleJob(JobDataMap dataMap, JobDetail job, JobListener listener, Trigger trigger)
            throws SchedulerException {
        // Without this delete, scheduling a job whose key exists would throw. It also removes the
        // old job's triggers.
        scheduler.deleteJob(job.getKey());
        // The matcher ties the listener to this job's key alone.
        scheduler.getListenerManager().addJobListener(listener, KeyMatcher.keyEquals(job.getKey()));
        // usingJobData merges the given data over the job's own data in a copy of the job, leaving
        // the passed JobDetail unchanged.
        scheduler.scheduleJob(job.getJobBuilder().usingJobData(dataMap).build(), trigger);
        log.debug("Scheduled {} to fire at {}", job.getKey(), trigger.getNextFireTime());
    }

    @Override
    public synchronized void unScheduleJob(JobKey key) throws SchedulerException {
        // deleteJob returns false for an unknown key, and that result is ignored.
        scheduler.deleteJob(key);
    }
}
