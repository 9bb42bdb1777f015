package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.policy.BasicPolicyEntry;

/**
 * An endpoint threshold policy: the threshold value, the action taken on an endpoint that passes
 * it (an EndPointAction's stored form, such as "blockAndNotify") and how long the action lasts
 * (minutes).
 */
public class ThresholdPolicyEntry extends BasicPolicyEntry<ThresholdPolicyType> {

    private final int thresholdvalue;
    private final String action;
    private final int actionexpirationtime;

    public ThresholdPolicyEntry(String id, String name, String description, AdminState state, String type,
                                boolean isDefault, long createTime, int thresholdvalue, String action,
                                int actionexpirationtime) {
        super(id, name, description, state, type, isDefault, createTime);
        this.thresholdvalue = thresholdvalue;
        this.action = action;
        this.actionexpirationtime = actionexpirationtime;
    }

    public int getThresholdvalue() {
        return thresholdvalue;
    }

    public String getAction() {
        return action;
    }

    public int getActionexpirationtime() {
        return actionexpirationtime;
    }
}
