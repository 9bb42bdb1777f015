/*
 * Gives concrete policy entries the common PolicyEntry fields as immutable values set once by a
 * subclass constructor; every accessor returns its field unchanged, so a subclass need add only
 * its own fields.
 */
package com.hp.sdn.app.sentinel.policy;

/**
 * The part every policy entry shares: its identity, description, type, administrative state and
 * creation time.
 *
 * @param <T> the policy type
 */
public abstract class BasicPolicyEntry<T> implements PolicyEntry<T> {

    private final String id;
    private final String name;
    private final String description;
    private final AdminState state;
    private final String type;
    private final boolean isDefault;
    private final long createTime;

    /**
     * Stores each argument as given without checks or defaults, so nulls pass through to the
     * accessors; createTime is taken as milliseconds since the epoch, matching
     * PolicyEntry.createdAt.
     */
    protected BasicPolicyEntry(String id, String name, String description, AdminState state, String type,
                               boolean isDefault, long createTime) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.state = state;
        this.type = type;
        this.isDefault = isDefault;
        this.createTime = createTime;
    }

    @Override
    public String entryId() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public String policyType() {
        return type;
    }

    @Override
    public AdminState state() {
        return state;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public long createdAt() {
        return createTime;
    }
}
