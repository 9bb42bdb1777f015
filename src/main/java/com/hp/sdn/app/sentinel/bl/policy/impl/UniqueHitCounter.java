/*
 * Counts the distinct entry strings registered since the last reset. A concurrent set filters out
 * repeats and an atomic counter holds the count, so hits can be registered from several threads.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.resolver.Entry;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UniqueHitCounter implements Serializable {
    private final AtomicInteger counter = new AtomicInteger(0);
    private final Set<String> hitEntries =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void reset() {
        hitEntries.clear();
        counter.set(0);
    }

    public void registerHit(final Entry hit) {
        // The counter moves only when add reports that the string was new.
        if (hitEntries.add(hit.getEntry())) {
            counter.incrementAndGet();
        }
    }

    public int getUniqueHits() {
        return counter.get();
    }
}
