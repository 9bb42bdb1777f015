/*
 * A lookup runs on a pooled thread while the caller waits on its future for at most the timeout.
 * Only IPv4 results are kept. A failure, a timeout or an interrupt all end in an empty list, so
 * callers never see an exception.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.hp.sdn.app.sentinel.svcs.app.DomainNameResolverService;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves domain names through the system's resolver (hosts file, then the configured DNS
 * servers), each lookup on a thread of its own so that the caller's wait is bounded.
 */
@Component(immediate = true)
@Service
public class DomainNameResolverManager implements DomainNameResolverService {

    private static final Logger log = LoggerFactory.getLogger(DomainNameResolverManager.class);

    /**
     * A cached pool makes threads as needed and reuses idle ones, so a lookup that hangs holds
     * only its own thread.
     */
    private final ExecutorService lookups = Executors.newCachedThreadPool(NamedThreadFactory.namedThreads("dns-lookup"));

    @Override
    public List<IpAddress> getResolvedIpsSync(String domain, long timeout, TimeUnit unit) {
        CompletableFuture<InetAddress[]> lookup = CompletableFuture.supplyAsync(() -> {
            try {
                // getAllByName throws a checked exception, which the supplier cannot throw.
                // Wrapping it lets get rethrow it as an ExecutionException into the catch below.
                return InetAddress.getAllByName(domain);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, lookups);
        try {
            // Non-IPv4 addresses are dropped, and distinct removes repeats; a domain with only
            // IPv6 addresses yields an empty list.
            return Arrays.stream(lookup.get(timeout, unit)).filter(a -> a instanceof Inet4Address)
                    .map(a -> IpAddress.valueOf(a.getAddress())).distinct().collect(Collectors.toList());
        } catch (Exception e) {
            log.warn("Domain {} not resolved: {}", domain, e.toString());
            // Marks the future cancelled once the caller has given up on the result.
            lookup.cancel(true);
            return Collections.emptyList();
        }
    }
}
