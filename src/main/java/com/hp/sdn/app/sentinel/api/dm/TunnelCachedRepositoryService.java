package com.hp.sdn.app.sentinel.api.dm;

import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.util.ip.IpAddress;

import java.util.Map;
import java.util.Set;

/**
 * The service-insertion tunnels and VLANs this controller knows.
 */
public interface TunnelCachedRepositoryService {

    /** The tunnels by switch address (a live view). */
    Map<IpAddress, Tunnel> getTunnelMap();

    Set<Vlan> getVlans();

    /** The tunnel of the switch at the address, or null. */
    Tunnel getSITunnel(IpAddress ipAddress);
}
