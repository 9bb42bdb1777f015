/*
 * Persists disabled entities, each made of a datapath id, a disable reason and a set of VLAN
 * numbers, as one CQL row per entity id. The constructor creates the table if it is absent. update
 * writes a whole row, delete removes one row by id, and findAll reads every row back into objects.
 * update and toDisabledEntity encode and decode the same columns: the datapath id as its string
 * form, the reason by enum name, and the VLANs as a CQL set<int>.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.DisableReason;
import com.hp.sdn.app.sentinel.model.DisabledEntity;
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
import com.netflix.astyanax.serializers.SetSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cassandra.db.marshal.Int32Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisabledEntitiesDao {

    private static final Logger logger = LoggerFactory.getLogger(DisabledEntitiesDao.class.getName());
    private ColumnFamily<String, String> DISABLEDENTITIES_CF = ColumnFamily.newColumnFamily("disabledentities",
	    StringSerializer.get(), StringSerializer.get());
    private final Keyspace keyspace;
    public static final String DISABLEDENTITIES_TABLE = "disabledentities";
    /**
     * vlans is a set<int>, so storage keeps neither order nor duplicates.
     */
    private static final String CREATE_DISABLEDENTITIES_TABLE = "create table disabledentities (id text,"
	    + " datapathid text, disabledreason text, vlans set<int>, primary key (id))"
	    + "  with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";

    /**
     * UPDATE writes the row whether or not it exists, so it covers both the first insert and later
     * changes; all three columns are replaced, including the whole vlans set.
     */
    private static final String UPDATE_STATEMENT = "UPDATE disabledentities SET datapathid = ?, disabledreason = ?, vlans = ? WHERE id = ?;";
    private static final String DELETE_STATEMENT = "DELETE FROM disabledentities WHERE id = ?;";
    private static final String FINDALL_STATEMENT = "SELECT * FROM disabledentities;";
    final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;

    public DisabledEntitiesDao(Keyspace keyspace) throws ConnectionException {
	this.keyspace = keyspace;
	if (!CassandraUtils.columnFamilyExists(keyspace, DISABLEDENTITIES_TABLE)) {
	    initTable();
	}
    }

    public void initTable() throws ConnectionException {
	logger.info("Initializing disabledentities table");
	keyspace.prepareQuery(DISABLEDENTITIES_CF).setConsistencyLevel(ConsistencyLevel.CL_ALL)
		.withCql(CREATE_DISABLEDENTITIES_TABLE).execute();
    }

    public boolean update(DisabledEntity de) throws ConnectionException {
	PreparedCqlQuery<String, String> stmt = keyspace
		.prepareQuery(DISABLEDENTITIES_CF).setConsistencyLevel(consistency)
		.withCql(UPDATE_STATEMENT).asPreparedStatement();
	stmt.withStringValue(de.getDpid().toString());
	stmt.withStringValue(de.getDisableReason().name());
	// vlans is a CQL set<int> column, serialized as a whole
	SetSerializer<Integer> vlansSerializer = new SetSerializer<Integer>(Int32Type.instance);
	// Copying into a HashSet drops duplicate VLAN numbers, so [10, 20, 10] is stored as {10, 20}.
	stmt.withValue(vlansSerializer.toByteBuffer(new HashSet<Integer>(de.getVlans())));
	stmt.withStringValue(de.getId());

	try {
	    stmt.execute();
	    // Returns true on success; failures are logged and rethrown rather than reported as false.
	    return true;
	} catch (ConnectionException e) {
	    logger.error("Exception occured while updating disabledentities - ", e.getCause());
	    throw e;
	}
    }

    public boolean delete(String id) throws ConnectionException {
	try {
	    keyspace.prepareQuery(DISABLEDENTITIES_CF).setConsistencyLevel(consistency)
		    .withCql(DELETE_STATEMENT).asPreparedStatement().withStringValue(id).execute();
	    return true;
	} catch (ConnectionException e) {
	    logger.error("Exception occured while deleting disabledentities - {}", e.getCause());
	    throw e;
	}
    }

    public List<DisabledEntity> findAll() throws ConnectionException {
	List<DisabledEntity> des = new ArrayList<DisabledEntity>();

	// Unlike update and delete, reads pass through CassandraUtils.addRetryForStringCols before the
	// statement is prepared.
	PreparedCqlQuery<String, String> statement = CassandraUtils
		.addRetryForStringCols(
			keyspace.prepareQuery(DISABLEDENTITIES_CF).setConsistencyLevel(consistency))
		.withCql(FINDALL_STATEMENT).asPreparedStatement();
	try {
	    OperationResult<CqlResult<String, String>> result = statement.execute();
	    for (Row<String, String> row : result.getResult().getRows()) {
		ColumnList<String> columns = row.getColumns();
		DisabledEntity de = toDisabledEntity(columns);
		des.add(de);
	    }
	    return des;

	} catch (ConnectionException e) {
	    logger.error("Exception occured while extracting disabledentities - {}", e.getCause());
	    throw e;
	}
    }

    private DisabledEntity toDisabledEntity(ColumnList<String> columns) {
	String id = columns.getStringValue("id", null);
	String dpid = columns.getStringValue("datapathid", null);
	String reason = columns.getStringValue("disabledreason", null);
	// A row without vlans yields an empty set, so the entity gets an empty list rather than null.
	Set<Integer> vlans = columns.getValue("vlans", new SetSerializer<Integer>(
		Int32Type.instance), new HashSet<Integer>());
	// The VLAN list follows the set's iteration order, not the order originally given to update.
	DisabledEntity de = new DisabledEntity(id, DataPathId.valueOf(dpid), new ArrayList<Integer>(vlans));
	// The stored reason must match a DisableReason constant, because valueOf throws
	// IllegalArgumentException for other text and NullPointerException when the column is absent.
	de.setDisableReason(DisableReason.valueOf(reason));
	return de;

    }

}
