package com.hp.sdn.app.sentinel.bl.policy.impl;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Define data holder for various thresholds. This class is not thread safe
 * and needs to be synchronized.
 */
public final class ThresholdData implements Serializable {

    /**
     * Generated Serial Version ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Flag for determining if threshold is reached
     */
    private final AtomicBoolean isReached = new AtomicBoolean(false);

    /**
     * Initial timestamp
     */
    private volatile long timestamp;

    /**
     * Timestamp when the impacted host should be released.
     */
    private volatile long releaseTime;

    public ThresholdData() {
        isReached.set(false);
    }

    /**
     * Only the first call after construction or reset records a timestamp; later calls keep the
     * original one.
     */
    public void thresholdMet(final long ts) {
        if (!isReached.get()) {
            isReached.set(true);
            timestamp = ts;
        }
    }

    /**
     * Same as thresholdMet(long), using the current time in milliseconds.
     */
    public void thresholdMet() {
        if (!isReached.get()) {
            isReached.set(true);
            timestamp = System.currentTimeMillis();
        }
    }

    public boolean isReached() {
        return isReached.get();
    }

    public void reset() {
        isReached.set(false);
        timestamp = 0;
        releaseTime = 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setReleaseTime(final long expTime) {
        this.releaseTime = expTime;
    }

    /**
     * Whole seconds left until releaseTime, truncated and never negative. Example: releaseTime
     * 10500 and packetTs 1000 give 9. After reset releaseTime is 0, so any later packet gives 0.
     */
    public int getReleaseTimeout(final long packetTs) {
        int releaseTimeout = (int) ((releaseTime - packetTs) / 1000);
        return releaseTimeout > 0 ? releaseTimeout : 0;
    }

    @Override
    public String toString() {
        return "ThresholdData{" + "isReached=" + isReached.get() + ", timestamp=" + timestamp
                + ", releaseTime=" + releaseTime + '}';
    }
}
