/*
 * Holds the description, IP and MAC address of one controller NIC, fixed at construction. They are
 * read through getters and shown by toString.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * The controller NIC that terminates the service-insertion tunnels.
 */
public class NicInfo {

    private final String id;
    private final String desc;
    private final IpAddress ip;
    private final MacAddress mac;

    /**
     * Takes the values as given; nothing is checked, so any of them may be null.
     */
    public NicInfo(String id, String desc, IpAddress ip, MacAddress mac) {
        this.id = id;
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

    @Override
    public String toString() {
        return "NicInfo[" + desc + ", " + ip + ", " + mac + "]";
    }
}
