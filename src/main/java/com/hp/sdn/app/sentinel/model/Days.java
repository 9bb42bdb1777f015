package com.hp.sdn.app.sentinel.model;

/**
 * The days of the week a schedule runs on, in ISO order (Monday first).
 */
public enum Days {
    MON, TUE, WED, THU, FRI, SAT, SUN;

    /** The day of an ISO day-of-week number, 1 = Monday to 7 = Sunday. */
    public static Days dayFromIsoDay(int isoDay) {
        return values()[isoDay - 1];
    }
}
