package com.hp.sdn.app.sentinel.metric;

import java.io.Serializable;

/**
 * Counts hits per second over the last few seconds: one slot per second, reused as time moves
 * on. Times are milliseconds, given by the caller.
 */
public class SimpleHitCounter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long[] seconds;
    private final int[] hits;

    public SimpleHitCounter(int slots) {
        seconds = new long[slots];
        hits = new int[slots];
    }

    /** Counts one hit in the second of {@code ts}. */
    public synchronized void mark(long ts) {
        long sec = ts / 1000;
        int i = (int) (sec % seconds.length);
        if (seconds[i] != sec) {
            seconds[i] = sec;
            hits[i] = 0;
        }
        hits[i]++;
    }

    /** The hits counted in the second of {@code ts}; 0 once that second is no longer kept. */
    public synchronized int rate(long ts) {
        long sec = ts / 1000;
        int i = (int) (sec % seconds.length);
        return seconds[i] == sec ? hits[i] : 0;
    }
}
