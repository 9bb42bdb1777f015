package com.hp.sdn.app.sentinel.messages;

/**
 * Posted when a policy or an artifact that policies use (custom list, schedule, holiday, VLAN
 * group) changes; the payload identifies what changed.
 */
public class PolicyArtifactChangeEvent {

    public enum Type {
        CUSTOMLIST_CHANGED, SCHEDULE_CHANGED, VLAN_GROUP_CHANGED, POLICY_CHANGED,
        HOLIDAY_ADDED, HOLIDAY_UPDATED, HOLIDAY_DELETED,
        PWL_ADDED, PWL_UPDATED, PWL_DELETED, PWL_ENABLED, PWL_DISABLED
    }

    private final Type type;
    private final Object payload;

    public PolicyArtifactChangeEvent(Type type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public Type type() {
        return type;
    }

    public Object payload() {
        return payload;
    }

    @Override
    public String toString() {
        return type + ":" + payload;
    }
}
