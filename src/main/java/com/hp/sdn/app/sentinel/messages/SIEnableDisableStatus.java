package com.hp.sdn.app.sentinel.messages;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * The service-insertion switch of one device: its addresses and whether SI is on.
 */
public class SIEnableDisableStatus {

    private IpAddress ip;
    private MacAddress mac;
    private boolean status;

    public IpAddress getIp() {
        return ip;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public void setMac(MacAddress mac) {
        this.mac = mac;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return ip + "/" + mac + "=" + status;
    }
}
