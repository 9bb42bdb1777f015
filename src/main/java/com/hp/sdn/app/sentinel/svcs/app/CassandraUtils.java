package com.hp.sdn.app.sentinel.svcs.app;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.query.ColumnFamilyQuery;
import com.netflix.astyanax.retry.BoundedExponentialBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.CompositeSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.Locale;
import java.util.Properties;

/**
 * Schema look-ups and shared query settings of the DAOs. Cassandra folds unquoted table and
 * column names to lower case, so the look-ups ignore case.
 */
public final class CassandraUtils {

    /** Column family used to run CQL3 statements whose results are not read by column family. */
    public static final ColumnFamily<Composite, String> CQL3_COMPOSITE_CF = ColumnFamily
            .newColumnFamily("cql3", CompositeSerializer.get(), StringSerializer.get());

    /** Retry policy of the reads. */
    public static final RetryPolicy RETRY_POLICY = new BoundedExponentialBackoff(250, 5000, 5);

    private CassandraUtils() {
    }

    /** Whether the keyspace holds the table. */
    public static boolean columnFamilyExists(Keyspace ks, String table) throws ConnectionException {
        Properties props = ks.getKeyspaceProperties();
        return props.stringPropertyNames().stream()
                .anyMatch(k -> k.equalsIgnoreCase("cf_defs." + table + ".name"));
    }

    /** Whether the table holds the regular (non-key) column. */
    public static boolean columnExists(Keyspace ks, String table, String column) throws ConnectionException {
        String prefix = ("column_metadata." + column + ".").toLowerCase(Locale.ROOT);
        Properties props = ks.getColumnFamilyProperties(table);
        return props.stringPropertyNames().stream()
                .anyMatch(k -> k.toLowerCase(Locale.ROOT).startsWith(prefix));
    }

    public static ColumnFamilyQuery<String, String> addRetryForStringCols(ColumnFamilyQuery<String, String> query) {
        return query.withRetryPolicy(RETRY_POLICY);
    }
}
