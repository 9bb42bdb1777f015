package com.hp.sdn.app.sentinel.messages;

import com.hp.util.ip.IpAddress;

import java.util.List;

/**
 * Start or stop throttling the DNS traffic of the switches at the given addresses.
 */
public class ThrottleCommand {

    /** Start or stop. */
    public enum Type { START_THROTTLE, STOP_THROTTLE }

    private final Type type;
    private final List<IpAddress> deviceList;

    public ThrottleCommand(Type type, List<IpAddress> deviceList) {
        this.type = type;
        this.deviceList = deviceList;
    }

    public Type getType() {
        return type;
    }

    public List<IpAddress> getDeviceList() {
        return deviceList;
    }

    @Override
    public String toString() {
        return "ThrottleCommand[" + type + " " + deviceList + "]";
    }
}
