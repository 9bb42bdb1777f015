package com.hp.sdn.app.sentinel.bl.api.config;

import com.google.common.collect.RangeSet;
import com.hp.sdn.app.sentinel.model.HolidayInfo;

import java.util.List;

/**
 * The holiday calendar: named holidays with distinct names and dates.
 */
public interface HolidaysConfigService {

    List<HolidayInfo> loadAll();

    void add(HolidayInfo holiday);

    void update(HolidayInfo holiday);

    void delete(String id);

    /** The holidays as ranges of epoch milliseconds. */
    RangeSet<Long> holidays();
}
