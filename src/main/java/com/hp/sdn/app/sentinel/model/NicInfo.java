package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public class NicInfo {

    private final String desc;
    private final IpAddress ip;
    private final MacAddress mac;

    public NicInfo(String desc, IpAddress ip, MacAddress mac) {
        this.desc = desc;
        this.ip = ip;
        this.mac = mac;
    }

    public String getDesc() {
        return desc;
    }

    public IpAddress getIp() {
        return ip;
    }

    public MacAddress getMac() {
        return mac;
    }
}
