/*
 * An immutable key for a host, compared by MAC and IP together, so it can index maps of per-host
 * state. The same values are reachable as public fields or through the accessors.
 */
package com.hp.sdn.app.sentinel.model.dt;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies an end point (a host on the network) by its MAC and IP address.
 */
public final class EndPointId implements Serializable {

    private static final long serialVersionUID = 1L;

    public final MacAddress mac;
    public final IpAddress ip;

    public EndPointId(MacAddress mac, IpAddress ip) {
        this.mac = mac;
        this.ip = ip;
    }

    /**
     * Returns a new instance on each call; nothing is cached.
     */
    public static EndPointId valueOf(MacAddress mac, IpAddress ip) {
        return new EndPointId(mac, ip);
    }

    public MacAddress mac() {
        return mac;
    }

    public IpAddress ip() {
        return ip;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets either address be null; two ids match only when both addresses
        // match, including when both are null.
        return o instanceof EndPointId && Objects.equals(mac, ((EndPointId) o).mac)
                && Objects.equals(ip, ((EndPointId) o).ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mac, ip);
    }

    @Override
    public String toString() {
        return "MAC " + mac + " IP " + ip;
    }
}
