package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;

/**
 * The endpoints: their DNS hits are counted against the threshold policies, and those that pass
 * a threshold are blocked or quarantined until the policy's expiry or until released.
 */
public interface EndPointService {

    /** The endpoint of that MAC and IP address, created when first asked for. */
    EndPoint getEndPoint(MacAddress mac, IpAddress ip);

    /** Counts one DNS query of an endpoint; the thresholds are checked in the background. */
    void update(HitData data);

    /** The endpoints blocked or quarantined on any datapath of the team. */
    List<DisabledEndpointInfo> getDisabledEndpoints();

    /** Releases the endpoint on every datapath of the team. */
    void enableEndPoint(IpAddress ip, MacAddress mac);

    /** Releases every blocked or quarantined endpoint of the team. */
    void enableBlockedEndpoints();
}
