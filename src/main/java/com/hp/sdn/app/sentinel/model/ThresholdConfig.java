package com.hp.sdn.app.sentinel.model;

/**
 * One endpoint threshold in force: whether it is enabled, its value, the action taken when it is
 * passed and how long the action lasts (minutes).
 */
public class ThresholdConfig {

    private final ThresholdType type;
    private final boolean enabled;
    private final int value;
    private final int expiration;
    private final EndPointAction action;

    public ThresholdConfig(ThresholdType type, boolean enabled, int value, int expiration, EndPointAction action) {
        this.type = type;
        this.enabled = enabled;
        this.value = value;
        this.expiration = expiration;
        this.action = action;
    }

    public ThresholdType type() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int value() {
        return value;
    }

    public int expiration() {
        return expiration;
    }

    public EndPointAction getAction() {
        return action;
    }
}
