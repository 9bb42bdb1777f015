package com.hp.sdn.app.sentinel.tp.protocol;

import java.util.List;

/**
 * One entry of the TippingPoint reputation list: its reputation score (0 to 100, higher is worse)
 * and the ids of its threat categories, which {@link MetaData} names.
 */
public abstract class TPEntry {

    public final int score;
    public final List<Integer> categories;

    protected TPEntry(int score, List<Integer> categories) {
        this.score = score;
        this.categories = categories;
    }

    /** The listed name or address. */
    public abstract String name();

    /** A listed domain name. */
    public static class FQDN extends TPEntry {

        public final String dName;

        public FQDN(String dName, int score, List<Integer> categories) {
            super(score, categories);
            this.dName = dName;
        }

        @Override
        public String name() {
            return dName;
        }
    }
}
