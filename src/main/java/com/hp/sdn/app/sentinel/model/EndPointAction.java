package com.hp.sdn.app.sentinel.model;

/**
 * What is done to an endpoint that passes a threshold; each action has the form a threshold
 * policy stores it in.
 */
public enum EndPointAction {
    BLOCK("block"), BLOCK_NOTIFY("blockAndNotify"), QUARANTINE("quarantine"),
    QUARANTINE_NOTIFY("quarantineAndNotify"), NOTIFY("notify");

    private final String value;

    EndPointAction(String value) {
        this.value = value;
    }

    /** The action whose stored form is {@code value}, ignoring case. */
    public static EndPointAction fromString(String value) {
        for (EndPointAction a : values()) {
            if (a.value.equalsIgnoreCase(value)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown endpoint action " + value);
    }
}
