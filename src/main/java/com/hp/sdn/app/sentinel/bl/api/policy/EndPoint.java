package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.dt.EndPointId;

/**
 * A host seen on the network, and whether it is blocked or quarantined.
 */
public interface EndPoint {

    EndPointId id();

    boolean isQuarantined();

    boolean isBlocked();
}
