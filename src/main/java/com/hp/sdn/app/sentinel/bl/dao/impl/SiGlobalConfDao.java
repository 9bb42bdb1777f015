/*
 * Stores SiGlobalConf entries, each an id with one boolean status, in the Cassandra siglobalconf
 * table using CQL through Astyanax. The constructor creates the table only when it does not yet
 * exist. update writes a status, and findAll and find read rows back into SiGlobalConf objects.
 * Reads and writes run at QUORUM and table creation at ALL; every ConnectionException is logged
 * and rethrown to the caller.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.model.SiGlobalConf;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO for the {@link com.hp.sdn.app.sentinel.model.SiGlobalConf}.
 */
public class SiGlobalConfDao {

    private static final Logger logger = LoggerFactory.getLogger(SiGlobalConfDao.class.getName());

    /**
     * Refers to SIGLOBALCONF_TABLE even though it is declared below; as a compile-time constant it
     * already has its value when this field is initialized.
     */
    private ColumnFamily<String, String> SIGLOBALCONF_CF = ColumnFamily.newColumnFamily(SIGLOBALCONF_TABLE,
            StringSerializer.get(),
            StringSerializer.get());

    private final Keyspace keyspace;

    /**
     * CF for simple table storage
     */
    public static final String SIGLOBALCONF_TABLE = "siglobalconf";

    /**
     * id is the only key column; a gc_grace_seconds of 0 lets deletion tombstones be purged at the
     * next compaction.
     */
    private static final String CREATE_SIGLOBALCONF_TABLE = 
	"create table " +
        SIGLOBALCONF_TABLE +
         " (id text, sistatus boolean, primary key (id)) " +
        " with gc_grace_seconds = 0 and " +
        "compaction={'class': 'LeveledCompactionStrategy', " +
        "'sstable_size_in_mb': 160}";
       
    /**
     * Cassandra treats UPDATE as an upsert, so setting a status for an unknown id creates the row.
     */
    private static final String UPDATE_STATEMENT = "UPDATE " +
	    SIGLOBALCONF_TABLE + " SET sistatus = ? WHERE id = ?;";

    private static final String FINDALL_STATEMENT = "SELECT * FROM " +
	    SIGLOBALCONF_TABLE + ";";
    private static final String FINDUNIQUE_STATEMENT = "SELECT * FROM " +
	    SIGLOBALCONF_TABLE + " where id = ?;";
    private final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
	
    public SiGlobalConfDao(final Keyspace keyspace) throws ConnectionException{
	this.keyspace = keyspace;
        // initTable issues a plain CREATE TABLE, so the constructor calls it only when the table
        // is absent.
        if (!CassandraUtils.columnFamilyExists(keyspace, SIGLOBALCONF_TABLE)) {
            initTable();
        }
    }
    /**
     * Init underlying DB tables
     */
    public void initTable() throws ConnectionException {
        logger.info("Initializing siglobalconf table");
        keyspace.prepareQuery(SIGLOBALCONF_CF).
                setConsistencyLevel(ConsistencyLevel.CL_ALL).
                withCql(CREATE_SIGLOBALCONF_TABLE).
                execute();  
    }
    /**
     * Sets the status stored for the given id.
     * 
     * @param id The entry id
     * @param status The status to store
     * @throws ConnectionException 
     */
    public boolean update(String id, boolean status) throws ConnectionException {
        final PreparedCqlQuery<String, String> stmt = keyspace.prepareQuery(SIGLOBALCONF_CF).
                setConsistencyLevel(consistency).
                withCql(UPDATE_STATEMENT).asPreparedStatement();
        // Placeholders are bound by position: status fills the SET value first, then id fills the
        // WHERE clause, matching the order in UPDATE_STATEMENT.
        stmt.withBooleanValue(status);
        stmt.withStringValue(id);

        try {
            stmt.execute();
            // Only ever returns true; a failure never yields false, because the exception is
            // rethrown after its cause is logged.
            return true;
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating siglobalconf - {}", e.getCause());
            throw e;
        }
    }
    
    /**
     * Scans the whole table but keeps only the last row iterated, and returns null when the table
     * is empty. The result is a single entry, not a list.
     */
    public SiGlobalConf findAll() throws ConnectionException {
	SiGlobalConf siGlobalConf = null;
	final PreparedCqlQuery<String, String> statement = keyspace.prepareQuery(SIGLOBALCONF_CF)
                .setConsistencyLevel(consistency).withCql(FINDALL_STATEMENT).asPreparedStatement();

        try{
	    OperationResult<CqlResult<String, String>> result = statement.execute();
            for(Row<String, String> row : result.getResult().getRows()){
                ColumnList<String> columns = row.getColumns();
                final String id =columns.getStringValue("id", null);
                final boolean status = columns.getBooleanValue("sistatus", null);
                siGlobalConf = new SiGlobalConf(id, status);
            }
            return siGlobalConf;
	} catch (ConnectionException e) {
	    logger.error("Exception occured while extracting all siglobalconf - {}", e.getCause());
	    throw e;
	}
    }
  
    /**
     * Looks up by primary key, so the loop sees at most one row; a null result means no entry has
     * that id.
     */
    public SiGlobalConf find(String id) throws ConnectionException {
	SiGlobalConf siGlobalConf = null;
	final PreparedCqlQuery<String, String> statement = keyspace.prepareQuery(SIGLOBALCONF_CF)
                .setConsistencyLevel(consistency).withCql(FINDUNIQUE_STATEMENT).asPreparedStatement();
        statement.withStringValue(id);
        try{
	    OperationResult<CqlResult<String, String>> result = statement.execute();
            for(Row<String, String> row : result.getResult().getRows()){
                ColumnList<String> columns = row.getColumns();
                final String dbId =columns.getStringValue("id", null);
                final boolean status = columns.getBooleanValue("sistatus", null);
                siGlobalConf = new SiGlobalConf(dbId, status);
            }
            return siGlobalConf;
	} catch (ConnectionException e) {
	    logger.error("Exception occured while extracting nicinfo - {}", e.getCause());
	    throw e;
	}
    }
}
