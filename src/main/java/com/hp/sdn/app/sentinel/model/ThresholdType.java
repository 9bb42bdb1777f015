package com.hp.sdn.app.sentinel.model;

/**
 * Smallest version for CefExtensionFactory (issue 8 writes the full type): the kinds of endpoint
 * thresholds, with a display name.
 */
public enum ThresholdType {
    DNS_PER_SECOND("DNS requests per second"), UNIQUE_THREATS("Unique threats");

    public final String name;

    ThresholdType(String name) {
        this.name = name;
    }
}
