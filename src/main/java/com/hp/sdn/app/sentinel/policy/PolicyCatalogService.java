package com.hp.sdn.app.sentinel.policy;

/**
 * The catalogue of policy types: the components that own a policy type register its contributor
 * here, and policy management finds it by type.
 */
public interface PolicyCatalogService {

    /** Registers the contributor of its type, replacing an earlier one of the same type. */
    void addContributor(PolicyContributor<?> contributor);

    /** Unregisters the contributor, if it is the one registered for its type. */
    void removeContributor(PolicyContributor<?> contributor);

    /** The contributor of the policy type of that class, or null when none is registered. */
    <T> PolicyContributor<T> getContributor(Class<T> type);
}
