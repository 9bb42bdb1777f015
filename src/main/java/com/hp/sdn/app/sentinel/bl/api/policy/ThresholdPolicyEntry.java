package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.policy.PolicyEntry;

/**
 * An endpoint threshold policy: the threshold value, the action taken on an endpoint that passes
 * it (an EndPointAction's stored form, such as "blockAndNotify") and how long the action lasts
 * (minutes).
 */
public class ThresholdPolicyEntry implements PolicyEntry<ThresholdPolicyType> {

    private final String id;
    private final String name;
    private final String description;
    private final AdminState state;
    private final String type;
    private final boolean isDefault;
    private final long createTime;
    private final int thresholdvalue;
    private final String action;
    private final int actionexpirationtime;

    public ThresholdPolicyEntry(String id, String name, String description, AdminState state, String type,
                                boolean isDefault, long createTime, int thresholdvalue, String action,
                                int actionexpirationtime) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.state = state;
        this.type = type;
        this.isDefault = isDefault;
        this.createTime = createTime;
        this.thresholdvalue = thresholdvalue;
        this.action = action;
        this.actionexpirationtime = actionexpirationtime;
    }

    @Override
    public String entryId() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String policyType() {
        return type;
    }

    @Override
    public AdminState state() {
        return state;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public long createdAt() {
        return createTime;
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
