/*
 * Stores named global settings as text pairs in a Cassandra table keyed by setting name, using the
 * Astyanax client. The constructor creates the table on first use and seeds the app-disabled flag
 * with "false". After that, update writes one value, and find or findAll read values back. Every
 * read and write is a prepared CQL statement at quorum consistency. Keys are the name() of a
 * GlobalConfs constant.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.model.GlobalConfs;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalConfDao {
	private static final Logger logger = LoggerFactory.getLogger(GlobalConfDao.class.getName());
	/**
	 * Column family handle whose name matches GLOBALCONF_TABLE; it only serves as the target for
	 * prepareQuery, since each operation supplies its own CQL.
	 */
	private final ColumnFamily<String, String> GLOBALCONF_CF =
            ColumnFamily.newColumnFamily("globalconf", StringSerializer.get(), StringSerializer.get());
	private final Keyspace keyspace;
	
	public static final String GLOBALCONF_TABLE = "globalconf";
    /**
     * gc_grace_seconds = 0 lets Cassandra purge deleted data at the next compaction instead of
     * keeping tombstones for a grace period.
     */
    private static final String CREATE_GLOBALCONF_TABLE =
			"create table " + GLOBALCONF_TABLE + " " +
            "(confname text, confvalue text, " +
            "primary key (confname))  " +
            "with gc_grace_seconds = 0 "
            + "and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";
    
    private static final String UPDATE_STATEMENT =
            "UPDATE "+GLOBALCONF_TABLE+" SET confvalue = ? WHERE confname = ?;";

    
    private static final String FINDALL_STATEMENT =
			"SELECT * FROM " + GLOBALCONF_TABLE + ";";
	
	private static final String FINDUNIQUE_STATEMENT =
			"SELECT * FROM " + GLOBALCONF_TABLE + " where confname = ?;";
	
	private final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
	
	public GlobalConfDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
        // The default value is written only when the table is created here; an existing table
        // keeps whatever values it already holds.
        if (!CassandraUtils.columnFamilyExists(keyspace, GLOBALCONF_TABLE)) {
            initTable();
            //initialize the table with the default values
            this.update(GlobalConfs.APP_DISABLED, "false");
        }
    }

    public void initTable() throws ConnectionException {
		logger.info("Initializing " + GLOBALCONF_TABLE + " table");
        this.keyspace.prepareQuery(this.GLOBALCONF_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                .withCql(CREATE_GLOBALCONF_TABLE)
		        .execute();
	}

	/**
	 * Returns false instead of throwing when the write fails, logging only the cause. A CQL UPDATE
	 * is an upsert, so this also creates the row when the name has no value yet.
	 */
	public boolean update(GlobalConfs confname, String confvalue ) {
		PreparedCqlQuery<String, String> stmt = keyspace.prepareQuery(GLOBALCONF_CF)
				.setConsistencyLevel(this.consistency)
				.withCql(UPDATE_STATEMENT)
				.asPreparedStatement();
		// Parameters bind by position: first the value for SET confvalue = ?, then the key for
		// WHERE confname = ?.
		stmt.withStringValue(confvalue);
		stmt.withStringValue(confname.name());

        try {
            stmt.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating globalconf - {}", e.getCause());
            return false;
        }

        return true;
	}

	/**
	 * confname is the primary key, so each name appears once and no map entry overwrites another.
	 * If execute fails, the loop never runs and an empty map comes back, so a failure looks the
	 * same as an empty table.
	 */
	public Map<String, String> findAll() {
        Map<String,String> globalConf = new HashMap<String, String>();
		String confname = "", confvalue="";
        PreparedCqlQuery<String, String> statement = keyspace.prepareQuery(GLOBALCONF_CF)
				.setConsistencyLevel(this.consistency)
				.withCql(FINDALL_STATEMENT)
				.asPreparedStatement();
		OperationResult<CqlResult<String, String>> result;

        try {
            result = statement.execute();

            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                confname= columns.getStringValue("confname", null);
                confvalue= columns.getStringValue("confvalue", null);
                globalConf.put(confname, confvalue);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting all globalconf - {}", e.getCause());
        }

		return globalConf;
	}

	public String find(GlobalConfs confname) {
		// Stays "" when no row matches or the query fails; a matching row whose confvalue is null
		// yields null instead.
		String confvalue="";
        PreparedCqlQuery<String, String> statement = keyspace.prepareQuery(GLOBALCONF_CF)
                .setConsistencyLevel(this.consistency)
				.withCql(FINDUNIQUE_STATEMENT)
				.asPreparedStatement();
		statement.withStringValue(confname.name());
		OperationResult<CqlResult<String, String>> result;
        try {
            result = statement.execute();
            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                confvalue= columns.getStringValue("confvalue", null);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting nicinfo - {}", e.getCause());
        }
        return confvalue;
	}
}
