// Stand-in for the controller's utility library (com.hp.util): the clock.
package com.hp.util;

public final class TimeUtils {

    private static final TimeUtils INSTANCE = new TimeUtils();

    private TimeUtils() {
    }

    public static TimeUtils getInstance() {
        return INSTANCE;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
