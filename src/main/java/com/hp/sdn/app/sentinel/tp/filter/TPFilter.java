package com.hp.sdn.app.sentinel.tp.filter;

import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

/**
 * A reputation filter: it accepts an entry whose reputation score is at or above its minimum
 * score.
 */
public class TPFilter {

    private final int minScore;

    public TPFilter(int minScore) {
        this.minScore = minScore;
    }

    /** The entry when the filter accepts it, else null. */
    public TPEntry.FQDN apply(TPEntry.FQDN entry) {
        return entry.score >= minScore ? entry : null;
    }
}
