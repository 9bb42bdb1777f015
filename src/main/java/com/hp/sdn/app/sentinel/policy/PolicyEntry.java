package com.hp.sdn.app.sentinel.policy;

/**
 * One policy of type T: its identity, description, administrative state and creation time.
 *
 * @param <T> the policy type
 */
public interface PolicyEntry<T> {

    /** Whether a policy is in force. */
    enum AdminState {
        ENABLED, DISABLED
    }

    String entryId();

    String name();

    String description();

    /** The id of the policy type, as stored. */
    String policyType();

    AdminState state();

    /** Whether this is one of the policies the application ships with. */
    boolean isDefault();

    /** Creation time, milliseconds since the epoch. */
    long createdAt();
}
