package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Resolves domain names to addresses through the system's resolver.
 */
public interface DomainNameResolverService {

    /**
     * The IPv4 addresses of the domain, waiting at most the timeout; empty when it does not
     * resolve in time.
     */
    List<IpAddress> getResolvedIpsSync(String domain, long timeout, TimeUnit unit);
}
