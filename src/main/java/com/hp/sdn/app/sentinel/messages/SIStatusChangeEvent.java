package com.hp.sdn.app.sentinel.messages;

/**
 * Service insertion was switched on or off for one device.
 */
public class SIStatusChangeEvent {

    /** On or off. */
    public enum Type { SI_ENABLED, SI_DISABLED }

    private final Type type;
    private final SIEnableDisableStatus payload;

    public SIStatusChangeEvent(Type type, SIEnableDisableStatus payload) {
        this.type = type;
        this.payload = payload;
    }

    public Type type() {
        return type;
    }

    public SIEnableDisableStatus payload() {
        return payload;
    }

    @Override
    public String toString() {
        return "SIStatusChangeEvent[" + type + " " + payload + "]";
    }
}
