package com.hp.sdn.app.sentinel.model;

import com.hp.util.ip.IpAddress;

/** Smallest version for CachedRepository and CefExtensionFactory (issue 5b/5c write the full type). */
public interface Tunnel {

    IpAddress localIp();

    IpAddress remoteIp();

    long port();
}
