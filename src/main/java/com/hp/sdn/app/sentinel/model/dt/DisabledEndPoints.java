package com.hp.sdn.app.sentinel.model.dt;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The endpoints blocked or quarantined on one datapath, one record per endpoint.
 */
public class DisabledEndPoints implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<DisabledEndpointInfo> disabledEps = ConcurrentHashMap.newKeySet();

    /** Adds the record unless the endpoint already has one. */
    public void add(DisabledEndpointInfo info) {
        disabledEps.add(info);
    }

    /** Removes the endpoint's record; true when there was one. */
    public boolean delete(DisabledEndpointInfo info) {
        return disabledEps.remove(info);
    }

    public Set<DisabledEndpointInfo> getDisabledEps() {
        return disabledEps;
    }

    @Override
    public String toString() {
        return disabledEps.toString();
    }
}
