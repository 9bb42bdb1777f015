package com.hp.sdn.app.sentinel.policy;

import com.hp.sdn.app.sentinel.policy.PolicyEntry.AdminState;

import java.util.List;

/**
 * Persistent storage of the policies of type T.
 *
 * @param <T> the policy type
 */
public interface PolicyStore<T> {

    /** The policy of that id, or null. */
    PolicyEntry<T> find(String entryId);

    List<PolicyEntry<T>> findAll();

    boolean delete(String entryId);

    boolean setState(AdminState state, String entryId);
}
