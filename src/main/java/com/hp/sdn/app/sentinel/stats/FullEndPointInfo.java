/*
 * Holds an endpoint's IP address, MAC address, VLAN and VLAN group name in final fields, any of
 * which may be null. Equality and hashing cover all four fields, so the statistics count hits per
 * distinct combination.
 */
package com.hp.sdn.app.sentinel.stats;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Objects;

/**
 * An endpoint as the statistics count it: its addresses, its VLAN and the VLAN group's name.
 */
public final class FullEndPointInfo {

    private final IpAddress ip;
    private final MacAddress mac;
    private final Integer vlan;
    private final String vlanGroupName;

    public FullEndPointInfo(IpAddress ip, MacAddress mac, Integer vlan, String vlanGroupName) {
        this.ip = ip;
        this.mac = mac;
        this.vlan = vlan;
        this.vlanGroupName = vlanGroupName;
    }

    public IpAddress getIp() {
        return ip;
    }

    /**
     * Objects.equals lets null fields match each other; two hits without a MAC but with the same
     * IP, VLAN and group are one endpoint.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FullEndPointInfo)) {
            return false;
        }
        FullEndPointInfo e = (FullEndPointInfo) o;
        return Objects.equals(ip, e.ip) && Objects.equals(mac, e.mac) && Objects.equals(vlan, e.vlan)
                && Objects.equals(vlanGroupName, e.vlanGroupName);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, which the hash-based grouping of counts relies on.
        return Objects.hash(ip, mac, vlan, vlanGroupName);
    }

    @Override
    public String toString() {
        return ip + " " + mac + " vlan " + vlan + " (" + vlanGroupName + ")";
    }
}
