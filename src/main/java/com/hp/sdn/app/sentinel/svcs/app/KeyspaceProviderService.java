package com.hp.sdn.app.sentinel.svcs.app;

import com.netflix.astyanax.Keyspace;

/**
 * Provides the application's Cassandra keyspace.
 */
public interface KeyspaceProviderService {

    Keyspace get();
}
