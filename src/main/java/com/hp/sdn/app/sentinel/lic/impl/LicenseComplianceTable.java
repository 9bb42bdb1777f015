/*
 * Stores licence compliance samples in one Cassandra CQL table through Astyanax and reads a time
 * range back as LicenseComplianceData. Every sample is written under the single partition key
 * PARTITION with its time as the clustering column, so a range query touches one partition and its
 * rows come back in time order. The constructor creates the table when it is absent, so it must
 * run before add or getRange. add reports connection failures as checked exceptions, while
 * getRange reports them as a CompletionException with reason PERSISTENCE.
 */
package com.hp.sdn.app.sentinel.lic.impl;

import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException.FailureReason;
import com.hp.sdn.app.sentinel.lic.LicenseComplianceDao;
import com.hp.sdn.app.sentinel.model.LicenseComplianceData;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the licence compliance samples in a CQL table: one partition, clustered by sample time,
 * so that a time range is read in order.
 */
public class LicenseComplianceTable implements LicenseComplianceDao {

    private static final Logger log = LoggerFactory.getLogger(LicenseComplianceTable.class);

    private static final String TABLE = "licensecompliance";
    private static final String PARTITION = "samples";
    private static final ColumnFamily<String, String> CF =
            ColumnFamily.newColumnFamily(TABLE, StringSerializer.get(), StringSerializer.get());
    /**
     * The primary key (id, time) makes id the partition key and time the clustering column, so an
     * insert with a time already stored replaces that row.
     */
    private static final String CREATE = "create table " + TABLE + " (id text, time bigint, "
            + "licensequantity int, actualquantity int, compliancestatus text, primary key (id, time))";
    private static final String INSERT = "insert into " + TABLE
            + " (id, time, licensequantity, actualquantity, compliancestatus) values (?, ?, ?, ?, ?)";
    /**
     * Both bounds are inclusive, as getRange promises; a start after end matches no rows.
     */
    private static final String SELECT_RANGE = "select * from " + TABLE
            + " where id = ? and time >= ? and time <= ?";
    /**
     * Quorum on both writes and reads means a read sees any write that completed at quorum.
     */
    private static final ConsistencyLevel CONSISTENCY = ConsistencyLevel.CL_QUORUM;

    private final Keyspace ks;

    /** Creates the table when the keyspace does not have it yet. */
    LicenseComplianceTable(Keyspace ks) throws ConnectionException {
        this.ks = ks;
        if (!CassandraUtils.columnFamilyExists(ks, TABLE)) {
            log.info("Initializing {} table", TABLE);
            ks.prepareQuery(CF).setConsistencyLevel(ConsistencyLevel.CL_ALL).withCql(CREATE).execute();
        }
    }

    void add(LicenseComplianceData sample) throws ConnectionException {
        // Values bind in the order of the INSERT column list: partition, time, licensed quantity,
        // actual quantity, status. Reordering these calls would store values in the wrong columns.
        ks.prepareQuery(CF).setConsistencyLevel(CONSISTENCY).withCql(INSERT).asPreparedStatement()
                .withStringValue(PARTITION)
                .withLongValue(sample.getTime())
                .withIntegerValue(sample.getLicenseQuantity())
                .withIntegerValue(sample.getactualLicenseQuantity())
                .withStringValue(sample.getComplianceStatus())
                .execute();
    }

    @Override
    public List<LicenseComplianceData> getRange(long start, long end) {
        Rows<String, String> rows;
        try {
            rows = ks.prepareQuery(CF).setConsistencyLevel(CONSISTENCY).withCql(SELECT_RANGE)
                    .asPreparedStatement()
                    .withStringValue(PARTITION)
                    .withLongValue(start)
                    .withLongValue(end)
                    .execute().getResult().getRows();
        } catch (ConnectionException e) {
            log.error("Reading licence compliance samples failed", e);
            // The failure is logged here and rethrown unchecked with only its message, so callers
            // see a PERSISTENCE reason, not a ConnectionException.
            throw new CompletionException(FailureReason.PERSISTENCE, e.getMessage());
        }
        List<LicenseComplianceData> samples = new ArrayList<>();
        for (Row<String, String> row : rows) {
            ColumnList<String> c = row.getColumns();
            // A column missing from a row reads as 0 for the numbers and null for the status,
            // rather than failing the whole read.
            samples.add(new LicenseComplianceData(c.getLongValue("time", 0L),
                    c.getIntegerValue("licensequantity", 0), c.getIntegerValue("actualquantity", 0),
                    c.getStringValue("compliancestatus", null)));
        }
        return samples;
    }
}
