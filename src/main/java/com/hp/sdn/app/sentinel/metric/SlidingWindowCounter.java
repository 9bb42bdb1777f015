package com.hp.sdn.app.sentinel.metric;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.LongStream;

/**
 * Counts per object over a window of slots: counts go into the current slot, and each advance
 * moves the window on by one slot, dropping the oldest.
 */
public class SlidingWindowCounter<T> {

    private final Map<T, long[]> counts = new HashMap<>();
    private final int nSlots;
    private int head;

    public SlidingWindowCounter(int nSlots) {
        this.nSlots = nSlots;
    }

    public void incrCount(T obj) {
        incrCountBy(obj, 1);
    }

    public synchronized void incrCountBy(T obj, int count) {
        counts.computeIfAbsent(obj, o -> new long[nSlots])[head] += count;
    }

    /** Each object's total over the window; then the window moves on one slot. */
    public synchronized Map<T, Long> getCountsAdvanceSlot() {
        Map<T, Long> totals = new HashMap<>();
        counts.forEach((obj, slots) -> totals.put(obj, LongStream.of(slots).sum()));
        head = (head + 1) % nSlots;
        counts.values().forEach(slots -> slots[head] = 0);
        counts.values().removeIf(slots -> LongStream.of(slots).sum() == 0);
        return totals;
    }
}
