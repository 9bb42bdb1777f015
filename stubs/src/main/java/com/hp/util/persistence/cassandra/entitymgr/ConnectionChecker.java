// Stand-in for the controller's Cassandra connection check: asks the keyspace of the data store
// that the launcher registered (the in-memory stand-in) for its properties.
package com.hp.util.persistence.cassandra.entitymgr;

import com.hp.sdn.launcher.Launcher;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

public class ConnectionChecker {

    /** Returns when the database answers; IllegalStateException when it does not. */
    @SuppressWarnings("unchecked")
    public void checkDbConnection() {
        DataStoreService<DataStoreContext> ds = Launcher.service(DataStoreService.class);
        if (ds == null) {
            throw new IllegalStateException("No data store");
        }
        try {
            ds.getContext().getKeyspace().getKeyspaceProperties();
        } catch (ConnectionException e) {
            throw new IllegalStateException("Database not answering", e);
        }
    }
}
