package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;

import java.util.List;

/**
 * Schedules that policies refer to by id; the default schedule {@code default-always-uid} is
 * always there.
 */
public interface ScheduleConfigService {

    List<ScheduleInfo> loadAll();

    ScheduleInfo findById(String schedId);

    ScheduleInfo findByName(String name);

    /** The stored schedule equal to the given one, or null. */
    ScheduleInfo findSchedule(ScheduleInfo schedule);

    void add(ScheduleInfo info);

    void update(ScheduleInfo schedule);

    void delete(String schedId);
}
