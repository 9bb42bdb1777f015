package com.hp.sdn.app.sentinel.api.transport;

/**
 * Throttling of DNS inspection when the application is congested: whether it is on, when it last
 * started and how often it has started.
 */
public interface ThrottleService {

    boolean isAppThrottled();

    /** When throttling last started, in milliseconds since the epoch; 0 when never. */
    long lastThrottleTime();

    int throttleCount();
}
