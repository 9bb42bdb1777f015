package com.hp.sdn.app.sentinel.bl.api.policy;

/**
 * The policy type of endpoint thresholds.
 */
public class ThresholdPolicyType {

    private static final String TYPE_ID = "threshold";

    /** The type's id, as stored with each policy. */
    public String typeId() {
        return TYPE_ID;
    }
}
