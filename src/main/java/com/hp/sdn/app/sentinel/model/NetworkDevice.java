package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;

import java.util.Set;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public class NetworkDevice {

    private final IpAddress ipAddress;
    private final Set<DataPath> dataPaths;

    public NetworkDevice(IpAddress ipAddress, Set<DataPath> dataPaths) {
        this.ipAddress = ipAddress;
        this.dataPaths = dataPaths;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public Set<DataPath> getDataPaths() {
        return dataPaths;
    }
}
