package com.hp.sdn.app.sentinel.api.transport;

import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.util.ip.IpAddress;

/**
 * Creates and removes service-insertion tunnels on the switches.
 */
public interface SITunnelConfig {

    /** Creates (or finds) the tunnel from the switch at {@code remote} to the local NIC. */
    Tunnel createTunnel(IpAddress remote, IpAddress local) throws SnmpException;

    /** Removes the tunnel from its switch. */
    boolean destroyTunnel(Tunnel tunnel) throws SnmpException;
}
