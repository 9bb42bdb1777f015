package com.hp.sdn.app.sentinel.policy;

import com.hp.util.json.JsonCodec;

import java.util.List;

/**
 * Manages the policies of one type on behalf of the policy catalogue: reads, adds, updates,
 * deletes, enables and disables them, and tells which of them use a given artifact.
 *
 * @param <T> the policy type
 */
public interface PolicyContributor<T> {

    /** The policy type this contributor manages. */
    T type();

    /** Reads and writes this type's policies as JSON. */
    JsonCodec<? extends PolicyEntry<T>> codec();

    /** Adds the policy and returns its id. */
    String addEntry(PolicyEntry<T> policy);

    void updateEntry(PolicyEntry<T> policy);

    void deleteEntry(PolicyEntry<T> policy);

    void markEnabled(PolicyEntry<T> policy);

    void markDisabled(PolicyEntry<T> policy);

    /** The policy of that id, or null. */
    PolicyEntry<T> getPolicyEntry(String entryId);

    Iterable<PolicyEntry<T>> loadAll();

    /** The ids of the policies that use the artifact of that id. */
    List<String> usesArtifact(String id, PolicyArtifact artifact);
}
