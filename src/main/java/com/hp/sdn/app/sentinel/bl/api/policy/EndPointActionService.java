package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;

/**
 * Blocks and quarantines endpoints on datapaths with flow rules, and removes those rules again.
 */
public interface EndPointActionService {

    /** Blocks the endpoint's traffic on the datapath for timeout seconds from ts (ms). */
    void block(DataPathId dpid, EndPoint ep, int timeout, long ts);

    /** Quarantines the endpoint on the datapath for timeout seconds from ts (ms). */
    void quarantine(DataPathId dpid, EndPoint ep, int timeout, long ts);

    void unBlock(DataPathId dpid, EndPoint ep);

    void liberate(DataPathId dpid, EndPoint ep);

    /** Removes the endpoint's rules on every datapath this node sent them to. */
    void releaseLocalEndPoint(EndPointId epid);

    /** Releases every endpoint this node blocked or quarantined. */
    void releaseAll();

    /** Stops the periodic release of expired endpoints. */
    void close();
}
