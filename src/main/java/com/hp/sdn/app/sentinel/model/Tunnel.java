package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;

/**
 * A service-insertion tunnel between a switch (remote end) and a controller NIC (local end).
 */
public interface Tunnel {

    /** The controller's end. */
    IpAddress localIp();

    /** The switch's end. */
    IpAddress remoteIp();

    /** The switch's OpenFlow port that leads into the tunnel. */
    long port();

    /** The tunnel key. */
    int key();
}
