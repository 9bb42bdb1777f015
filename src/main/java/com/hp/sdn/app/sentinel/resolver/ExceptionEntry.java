package com.hp.sdn.app.sentinel.resolver;

import com.hp.util.ip.IpAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An exception host: a host (name or address) whose DNS queries are never counted against it,
 * with the address its name resolves to.
 */
public class ExceptionEntry {

    public final String id;
    public final String proxy;
    public final IpAddress ip;

    public ExceptionEntry(String id, String proxy) throws UnknownHostException {
        this.id = id;
        this.proxy = proxy;
        this.ip = IpAddress.valueOf(InetAddress.getByName(proxy).getAddress());
    }
}
