/*
 * Serves as the OSGi schedule service, storing schedules through a DAO that is built from the
 * bound application context on activation. Every public read and write goes through `loadAll`,
 * `findById` or the DAO. Writes first validate, then save, then post a SCHEDULE_CHANGED event
 * through the same context. Persistence `ConnectionException`s are turned into
 * `CompletionException`s, and the reserved default schedule id is refused by both update and
 * delete. Most methods synchronize on the instance, so calls like `add` reach `loadAll`
 * reentrantly under one lock.
 */
package com.hp.sdn.app.sentinel.bl.schedules.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.dao.impl.SchedulesDao;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class ScheduleConfigManager implements ScheduleConfigService {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleConfigManager.class.getName());

    /**
     * Set and cleared through bindAppCtx and unbindAppCtx, and read both when the store is built
     * and when events are posted.
     */
    @Reference
    private volatile ApplicationContext appCtx;

    /**
     * Null until activate succeeds, so any call before activation fails when it reaches the store.
     */
    private SchedulesDao store;

    private static final String E_DEFAULT = "Cannot delete or edit default schedule";
    private static final String E_ID_INVALID = "Schedule with id does not exist";
    private static final String E_INVALID_DAY = "One or more selected day does not fall in the given start and end date";

    @Activate
    protected void activate() {
        try {
            store = new SchedulesDao(appCtx.get());
        } catch (ConnectionException ex) {
            LOG.error("ScheduleConfigService activation failed", ex);
            // Throwables.propagate wraps the checked exception in a RuntimeException and throws
            // it, so a failed activation never reaches the log line below.
            Throwables.propagate(ex);
        }
        LOG.info("ScheduleConfigService activated");
    }

    @Override
    public synchronized List<ScheduleInfo> loadAll() {
        try {
            return store.findAllViaThrift();
        } catch (ConnectionException ex) {
            LOG.error("Loading scheduled failed {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Failed loading schedules");
        }
    }

    @Override
    public synchronized ScheduleInfo findById(String schedId) {
        try {
            return store.findById(schedId);
        } catch (ConnectionException ex) {
            if (!Strings.isNullOrEmpty(schedId)) {
                LOG.error("Loading schedule failed: {}", ex.getMessage());
            } else {
                LOG.error("Loading Schedule with null id failed: {}", ex.getMessage());
            }
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Failed loading schedule " + schedId);
        }
    }

    /**
     * Does a linear, case-insensitive scan of all schedules and returns the first match, or null
     * if there is none; name must be non-null since it is the receiver of equalsIgnoreCase.
     */
    synchronized public ScheduleInfo findByName(String name) {
        List<ScheduleInfo> scheds = loadAll();
        for (ScheduleInfo s : scheds) {
            if (name.equalsIgnoreCase(s.getName())) {
                return s;
            }
        }
        return null;
    }

    /**
     * A duplicate is decided by ScheduleInfo.equals against every stored schedule, not by id. The
     * event is posted only after the save succeeds.
     */
    synchronized public void add(ScheduleInfo info) {

        try {
            List<ScheduleInfo> schedList = loadAll();
            String cn = null;
            boolean conflict = false;
            for (ScheduleInfo es : schedList) {
                if (es.equals(info)) {
                    cn = es.getName();
                    conflict = true;
                    break;
                }
            }
            if (conflict) {
                // Thrown inside the try block, but since this is not a ConnectionException it
                // reaches the caller unchanged.
                throw new CompletionException(CompletionException.FailureReason.INVALID, "Another schedule " + cn + " with the same parameters already exists");
            }
            validateScheduleDays(info);
            store.save(info);
            appCtx.post(createEvent(PolicyArtifactChangeEvent.Type.SCHEDULE_CHANGED, info.getId()));
        } catch (ConnectionException ex) {
            LOG.error("Add schedule failed {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Failed adding schedule " + info.getId());
        }
    }

    synchronized public void delete(String schedId) {
        // The reserved id is matched case-insensitively, so any casing of it is refused.
        if (schedId.equalsIgnoreCase("default-always-uid")) {
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_DEFAULT);
        }
        try {
            store.delete(schedId);
            appCtx.post(createEvent(PolicyArtifactChangeEvent.Type.SCHEDULE_CHANGED, schedId));
        } catch (ConnectionException ex) {
            // A store connection failure here is reported as INVALID with a not-found message,
            // unlike the PERSISTENCE reason used elsewhere.
            throw new CompletionException(CompletionException.FailureReason.INVALID, "Schedule " + schedId + " not found");
        }
    }

    synchronized public void update(ScheduleInfo schedule) {

        if (schedule.getId().equalsIgnoreCase("default-always-uid")) {
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_DEFAULT);
        }
        // Existence is checked before validation, so an unknown id fails with E_ID_INVALID even
        // when its days are also invalid.
        if (findById(schedule.getId()) == null) {
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_ID_INVALID);
        }
        try {
            validateScheduleDays(schedule);
            store.save(schedule);
            appCtx.post(createEvent(PolicyArtifactChangeEvent.Type.SCHEDULE_CHANGED, schedule.getId()));
        } catch (ConnectionException ex) {
            LOG.error("Update schedule failed {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Failed updating schedule " + schedule.getId());
        }

    }

    /**
     * Not synchronized itself, but each read goes through the synchronized loadAll. It returns the
     * stored instance that equals the argument, or null.
     */
    public ScheduleInfo findSchedule(ScheduleInfo schedule) {

        List<ScheduleInfo> allSched = loadAll();
        for (ScheduleInfo schedInfo : allSched) {
            if (schedule.equals(schedInfo)) {
                return schedInfo;
            }
        }
        return null;
    }

    private PolicyArtifactChangeEvent createEvent(PolicyArtifactChangeEvent.Type type, String id) {
        return new PolicyArtifactChangeEvent(type, id);
    }

    /**
     * Checks the days only for a bounded schedule whose end falls 0 to 7 days after its start; a
     * negative or longer span returns without a check. For example, Monday to Wednesday gives a
     * span of 2 and the days Mon, Tue and Wed, so selecting Friday throws INVALID.
     */
    private void validateScheduleDays(ScheduleInfo schedule) {

        if (schedule.noEndDate()) {
            return;
        }
        LocalDate startDate = schedule.getStartDate();
        LocalDate endDate = schedule.getEndDate();

        int daysBetween = Days.daysBetween(startDate, endDate).getDays();

        // since Days only comprise of 7 days of the week
        if (daysBetween < 0 || daysBetween > 7) {
            return;
        }
        EnumSet<com.hp.sdn.app.sentinel.model.Days> selectedDays = schedule.getDaysOfWeek();
        List<com.hp.sdn.app.sentinel.model.Days> actualDays = getDaysBetween(startDate, endDate);
        for (com.hp.sdn.app.sentinel.model.Days selectedDay : selectedDays) {
            if (!actualDays.contains(selectedDay)) {
                throw new CompletionException(CompletionException.FailureReason.INVALID, E_INVALID_DAY);
            }
        }
    }

    /**
     * Both ends are included, so a span of n days yields n+1 entries. Joda's getDayOfWeek gives
     * the ISO number, 1 for Monday through 7 for Sunday, and a span of 7 lists the start weekday
     * twice.
     */
    private List<com.hp.sdn.app.sentinel.model.Days> getDaysBetween(LocalDate startDate, LocalDate endDate) {
        List<com.hp.sdn.app.sentinel.model.Days> daysBetween = new ArrayList<>();
        int days = Days.daysBetween(startDate, endDate).getDays();
        for (int i = 0; i <= days; i++) {
            LocalDate d = startDate.withFieldAdded(DurationFieldType.days(), i);
            daysBetween.add(com.hp.sdn.app.sentinel.model.Days.dayFromIsoDay(d.getDayOfWeek()));
        }
        return daysBetween;
    }

    @VisibleForTesting
    SchedulesDao getStore() {
        return this.store;
    }

    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    protected void unbindAppCtx(ApplicationContext context) {
        // Clears the field only if it still holds the context being unbound, so a late unbind of a
        // replaced context leaves the newer one in place.
        if (this.appCtx == context) {
            this.appCtx = null;
        }
    }
}
