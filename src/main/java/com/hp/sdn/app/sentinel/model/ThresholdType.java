package com.hp.sdn.app.sentinel.model;

/**
 * The kinds of endpoint thresholds, with a display name.
 */
public enum ThresholdType {
    DNS_PER_SECOND("DNS requests per second"), UNIQUE_THREATS("Unique threats");

    public final String name;

    ThresholdType(String name) {
        this.name = name;
    }
}
