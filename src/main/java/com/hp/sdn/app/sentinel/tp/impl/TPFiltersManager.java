package com.hp.sdn.app.sentinel.tp.impl;

import com.google.common.collect.ImmutableMap;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * The two reputation filters: {@value #DEFAULT_FILTER_ID}, which inspection policies name by
 * default, accepts entries with a reputation score of {@value #DEFAULT_MIN_SCORE} or more (medium
 * severity and above); {@value #MINIMAL_FILTER_ID}, used for VLAN groups without a policy,
 * accepts only the highest-severity entries, those scored {@value #MINIMAL_MIN_SCORE} or more.
 */
@Component
@Service
public class TPFiltersManager implements TPFiltersService {

    static final String DEFAULT_FILTER_ID = "tp-default-filter-id";
    static final String MINIMAL_FILTER_ID = "tp-minimal-filter-id";
    static final int DEFAULT_MIN_SCORE = 50;
    static final int MINIMAL_MIN_SCORE = 90;

    /** An ImmutableMap, so that a null id finds nothing. */
    private final Map<String, TPFilter> filters = ImmutableMap.of(
            DEFAULT_FILTER_ID, new TPFilter(DEFAULT_MIN_SCORE),
            MINIMAL_FILTER_ID, new TPFilter(MINIMAL_MIN_SCORE));

    @Override
    public TPFilter findFilter(String id) {
        return filters.get(id);
    }
}
