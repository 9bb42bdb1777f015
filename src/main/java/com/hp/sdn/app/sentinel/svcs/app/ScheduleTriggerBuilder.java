package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;

import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Builds the triggers of policy jobs. A schedule's triggers fire on its days of the week, from its
 * start date to the end of its end date (if any), in its time zone: apply at its start time and
 * remove at its end time; an all-day schedule applies at 00:00 and 12:00. An apply trigger built
 * while the schedule is in force starts at the beginning of the day, so that it fires at once.
 */
public class ScheduleTriggerBuilder {

    public CronTrigger getTriggerForSchedule(ScheduleInfo schedule, TriggerKey key, TriggerType type,
                                             String calName) {
        DateTimeZone zone = schedule.useServerTimeZone() ? DateTimeZone.getDefault() : DateTimeZone.UTC;
        LocalTime time = type == TriggerType.REMOVE_TRIGGER ? schedule.getToTime() : schedule.getFromTime();
        String days = schedule.getDaysOfWeek().stream().map(Enum::name).collect(Collectors.joining(","));
        String cron = schedule.allDay() ? "0 0 0/12 ? * " + days
                : time.getSecondOfMinute() + " " + time.getMinuteOfHour() + " " + time.getHourOfDay() + " ? * " + days;
        DateTime now = DateTime.now(zone);
        DateTime start = schedule.getStartDate().toDateTimeAtStartOfDay(zone);
        if (type == TriggerType.APPLY_TRIGGER && schedule.isInRange(now.getMillis(), null)) {
            start = now.withTimeAtStartOfDay();
        } else if (start.isBefore(now)) {
            start = now;
        }
        TriggerBuilder<CronTrigger> builder = TriggerBuilder.newTrigger().withIdentity(key)
                .withSchedule(CronScheduleBuilder.cronSchedule(cron).inTimeZone(zone.toTimeZone()))
                .startAt(start.toDate()).modifiedByCalendar(calName);
        if (!schedule.noEndDate()) {
            builder.endAt(schedule.getEndDate().plusDays(1).toDateTimeAtStartOfDay(zone).toDate());
        }
        return builder.build();
    }

    /** Fires once, now (or at the next time the calendar allows, when one is named). */
    public SimpleTrigger getTriggerForOnce(TriggerKey key, String calName) {
        return TriggerBuilder.newTrigger().withIdentity(key).withSchedule(SimpleScheduleBuilder.simpleSchedule())
                .startNow().modifiedByCalendar(calName).build();
    }
}
