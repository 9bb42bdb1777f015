/*
 * Holds one immutable set of quarantine answer settings, filled once by a constructor and read
 * back through getters; nothing in it changes after construction. The no-argument constructor
 * gives the NXDOMAIN default, and the full constructor takes every setting at once.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;

import java.util.Collections;
import java.util.Set;

/**
 * How blocked DNS queries are answered: NXDOMAIN, or a redirect to the black-list or grey-list
 * address with the given TTL; the allowed IPs stay reachable for quarantined endpoints.
 */
public class QuarantinePropsInfo {

    public enum ResponseType { NXDOMAIN, REDIRECT }

    public enum ServerType { INTERNAL, EXTERNAL }

    private final IpAddress blackListredirectIp;
    private final IpAddress greyListredirectIp;
    private final Set<IpAddress> allowedIps;
    private final ResponseType resType;
    private final ServerType serverType;
    private final int ttl;

    /** No redirect addresses, no allowed IPs, NXDOMAIN answers. */
    public QuarantinePropsInfo() {
        // Both redirect addresses are the library's undetermined IPv4 value rather than null, and
        // the internal server type with a TTL of 0 completes the default.
        this(IpAddress.UNDETERMINED_IPv4, IpAddress.UNDETERMINED_IPv4, Collections.<IpAddress>emptySet(),
                ResponseType.NXDOMAIN, ServerType.INTERNAL, 0);
    }

    public QuarantinePropsInfo(IpAddress blackListredirectIp, IpAddress greyListredirectIp,
                               Set<IpAddress> allowedIps, ResponseType resType, ServerType serverType,
                               Integer ttl) {
        this.blackListredirectIp = blackListredirectIp;
        this.greyListredirectIp = greyListredirectIp;
        // The set is kept as passed, not copied, so later changes the caller makes to it show
        // through getAllowedIps.
        this.allowedIps = allowedIps;
        this.resType = resType;
        this.serverType = serverType;
        // The TTL arrives boxed so that a missing value can be passed as null; it becomes 0 here
        // instead of failing on unboxing.
        this.ttl = ttl == null ? 0 : ttl;
    }

    public IpAddress getBlackListredirectIp() {
        return blackListredirectIp;
    }

    public IpAddress getGreyListredirectIp() {
        return greyListredirectIp;
    }

    public Set<IpAddress> getAllowedIps() {
        return allowedIps;
    }

    public ResponseType getResType() {
        return resType;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public int getTtl() {
        return ttl;
    }

    public String toDebugString() {
        return "blacklist=" + blackListredirectIp + ", greylist=" + greyListredirectIp + ", allowed="
                + allowedIps + ", response=" + resType + ", server=" + serverType + ", ttl=" + ttl;
    }
}
