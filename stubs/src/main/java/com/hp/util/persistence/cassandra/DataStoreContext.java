// Stand-in for the controller's Cassandra data-store context: holds the keyspace.
package com.hp.util.persistence.cassandra;

import com.netflix.astyanax.Keyspace;

public final class DataStoreContext {

    private final Keyspace keyspace;

    public DataStoreContext(Keyspace keyspace) {
        this.keyspace = keyspace;
    }

    public Keyspace getKeyspace() {
        return keyspace;
    }
}
