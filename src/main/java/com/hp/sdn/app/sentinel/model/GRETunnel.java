package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;

/**
 * A GRE tunnel configured on a switch: its index on the switch is the OpenFlow port that leads
 * into it, and the controller VLAN (-1 when unknown) is the VLAN of the switch's controller
 * interface.
 */
public class GRETunnel implements Tunnel {

    private final IpAddress localIp;
    private final IpAddress remoteIp;
    private final int key;
    private final long index;
    private final int controllerVlanId;

    public GRETunnel(IpAddress localIp, IpAddress remoteIp, int key, long index, int controllerVlanId) {
        this.localIp = localIp;
        this.remoteIp = remoteIp;
        this.key = key;
        this.index = index;
        this.controllerVlanId = controllerVlanId;
    }

    @Override
    public IpAddress localIp() {
        return localIp;
    }

    @Override
    public IpAddress remoteIp() {
        return remoteIp;
    }

    @Override
    public long port() {
        return index;
    }

    @Override
    public int key() {
        return key;
    }

    public int getControllerVlanId() {
        return controllerVlanId;
    }

    @Override
    public String toString() {
        return "GRETunnel[" + remoteIp + " -> " + localIp + ", key " + key + ", port " + index + ", vlan "
                + controllerVlanId + "]";
    }
}
