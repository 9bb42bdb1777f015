package com.hp.sdn.app.sentinel.model.dt;

import com.hp.sdn.app.sentinel.model.ActionTaken;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.Serializable;
import java.util.Objects;

/**
 * A blocked or quarantined endpoint: what was done, when (ms) and for how long (seconds). Records
 * are equal when their IP and MAC addresses are.
 */
public class DisabledEndpointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IpAddress ip;
    private final MacAddress mac;
    private final ActionTaken action;
    private final long disabledTime;
    private final int releaseTimeout;

    /** A record that only names the endpoint, to look one up or delete it. */
    public DisabledEndpointInfo(IpAddress ip, MacAddress mac) {
        this(ip, mac, null, 0, 0);
    }

    public DisabledEndpointInfo(IpAddress ip, MacAddress mac, ActionTaken action, long disabledTime,
                                int releaseTimeout) {
        this.ip = ip;
        this.mac = mac;
        this.action = action;
        this.disabledTime = disabledTime;
        this.releaseTimeout = releaseTimeout;
    }

    public IpAddress getIp() {
        return ip;
    }

    public MacAddress getMac() {
        return mac;
    }

    public ActionTaken getAction() {
        return action;
    }

    public long getDisabledTime() {
        return disabledTime;
    }

    public int getReleaseTimeout() {
        return releaseTimeout;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DisabledEndpointInfo && Objects.equals(ip, ((DisabledEndpointInfo) o).ip)
                && Objects.equals(mac, ((DisabledEndpointInfo) o).mac);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, mac);
    }

    @Override
    public String toString() {
        return "DisabledEndpointInfo[" + ip + " " + mac + " " + action + " at " + disabledTime + " for "
                + releaseTimeout + " s]";
    }
}
