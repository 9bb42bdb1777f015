/*
 * Only the id is added here. Every setting, from the redirect addresses to the ttl, passes
 * unchanged to the QuarantinePropsInfo constructor.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * The stored quarantine answer settings: {@link QuarantinePropsInfo} under its row id.
 */
public class QuarantineProps extends QuarantinePropsInfo {

    private final String id;

    public QuarantineProps(String id, IpAddress blackListredirectIp, IpAddress greyListredirectIp,
                           Set<IpAddress> allowedIps, ResponseType resType, ServerType serverType,
                           Integer ttl) {
        // Java requires the super call first, so the settings are stored before the id is set.
        super(blackListredirectIp, greyListredirectIp, allowedIps, resType, serverType, ttl);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
