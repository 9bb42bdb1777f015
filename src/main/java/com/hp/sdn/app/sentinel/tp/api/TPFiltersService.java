package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.tp.filter.TPFilter;

/**
 * The reputation filters that inspection policies name by id.
 */
public interface TPFiltersService {

    /** The filter of the id, or null when there is none. */
    TPFilter findFilter(String id);
}
