package com.hp.sdn.app.sentinel.model;

/**
 * What was done to an endpoint on a datapath.
 */
public enum ActionTaken {
    BLOCKED("Blocked"), QUARANTINED("Quarantined"), QUARANTINED_AND_BLOCKED("Quarantined and blocked");

    private final String text;

    ActionTaken(String text) {
        this.text = text;
    }

    /** The action as users read it. */
    public String actionString() {
        return text;
    }
}
