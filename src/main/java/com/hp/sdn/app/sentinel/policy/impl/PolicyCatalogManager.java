/*
 * Registers policy contributors in a concurrent map keyed by the runtime class of each
 * contributor's type() value, so registration, removal and lookup may run on different threads; a
 * later registration for the same class replaces the earlier one.
 */
package com.hp.sdn.app.sentinel.policy.impl;

import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the registered policy contributors, one per policy type (the class of its type()).
 */
@Component(immediate = true)
@Service
public class PolicyCatalogManager implements PolicyCatalogService {

    private static final Logger log = LoggerFactory.getLogger(PolicyCatalogManager.class);

    private final Map<Class<?>, PolicyContributor<?>> contributors = new ConcurrentHashMap<>();

    @Override
    public void addContributor(PolicyContributor<?> contributor) {
        contributors.put(contributor.type().getClass(), contributor);
        log.info("Policy contributor registered for {}", contributor.type().getClass().getSimpleName());
    }

    @Override
    public void removeContributor(PolicyContributor<?> contributor) {
        // The two-argument remove deletes the mapping only while it still holds this contributor,
        // so a replacement registered meanwhile stays.
        contributors.remove(contributor.type().getClass(), contributor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> PolicyContributor<T> getContributor(Class<T> type) {
        // Unchecked cast; null when no contributor is registered under that class.
        return (PolicyContributor<T>) contributors.get(type);
    }
}
