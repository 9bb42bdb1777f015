/*
 * Exposes the SI tunnel map, the VLAN set and per-IP SI tunnel lookup as a component service by
 * delegating each call to the singleton CachedRepository. The repository is fetched on activation,
 * so every getter depends on onStart having run first.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.sdn.app.sentinel.api.dm.TunnelCachedRepositoryService;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.util.ip.IpAddress;

import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Service
@Component(immediate = true)
public class TunnelCachedRepository implements TunnelCachedRepositoryService {

    private CachedRepository cachedRepository;

    /**
     * Until this activation hook runs, cachedRepository is null and every getter would throw a
     * NullPointerException.
     */
    @Activate
    public void onStart() {
        cachedRepository = CachedRepository.getInstance();
    }

    @Override
    public Map<IpAddress, Tunnel> getTunnelMap() {
        return cachedRepository.getSItunnelMap();
    }

    @Override
    public Set<Vlan> getVlans() {
        return cachedRepository.getVlans();
    }

    @Override
    public Tunnel getSITunnel(IpAddress ipAddress) {
        return cachedRepository.getSItunnelForIP(ipAddress);
    }
}
