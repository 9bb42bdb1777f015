package com.hp.sdn.app.sentinel.stats;

/**
 * The period that a statistics timeline counts per point.
 */
public enum QueryInterval {
    hour, day, week, month
}
