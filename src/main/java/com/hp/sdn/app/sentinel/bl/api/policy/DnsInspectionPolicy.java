package com.hp.sdn.app.sentinel.bl.api.policy;

/**
 * The policy type of DNS inspection.
 */
public class DnsInspectionPolicy {

    private static final String TYPE_ID = "dnsinspection";

    /** The type's id, as stored with each policy. */
    public String typeId() {
        return TYPE_ID;
    }
}
