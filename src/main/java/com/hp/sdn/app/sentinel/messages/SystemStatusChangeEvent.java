package com.hp.sdn.app.sentinel.messages;

/**
 * The administrator switched DNS inspection on or off: for the whole application (payload "true"
 * or "false"), for a datapath or one VLAN of it, or for a VLAN on every datapath.
 */
public class SystemStatusChangeEvent {

    /** What was switched. */
    public enum Type { DNS_INSPECTION_STATUS, DEVICE_VLAN_STATUS, ENTIRE_VLAN_STATUS }

    private final Type type;
    private final String payload;
    private final String deviceId;
    private final boolean state;
    private final String vlanId;

    public SystemStatusChangeEvent(Type type, String payload, String deviceId, boolean state, String vlanId) {
        this.type = type;
        this.payload = payload;
        this.deviceId = deviceId;
        this.state = state;
        this.vlanId = vlanId;
    }

    public Type type() {
        return type;
    }

    public String payload() {
        return payload;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean getState() {
        return state;
    }

    public String getVlanId() {
        return vlanId;
    }
}
