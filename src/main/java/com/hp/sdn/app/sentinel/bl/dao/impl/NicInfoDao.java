/*
 * Stores NIC records (id, IP, MAC, description) in a Cassandra table through Astyanax CQL queries.
 * The constructor creates the table on first use, so every later call assumes it exists. Writes go
 * through update, which upserts one row keyed by id with text forms of the address objects. Reads
 * run a SELECT, walk the result rows and rebuild NicInfo objects, parsing the text back into
 * IpAddress and MacAddress. Reads and writes use quorum consistency, while table creation uses
 * ALL.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.model.NicInfo;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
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

public class NicInfoDao {

	private static final Logger logger = LoggerFactory
			.getLogger(NicInfoDao.class.getName());
	/**
	 * Column family handle with string keys and column names; every query is prepared against it,
	 * though the CQL text itself picks the table.
	 */
	private ColumnFamily<String, String> NICINFO_CF = ColumnFamily
			.newColumnFamily("nicinfo", StringSerializer.get(),
					StringSerializer.get());
	private final Keyspace keyspace;
	
	public static final String NICINFO_TABLE = "nicinfo";

	// DDL statements
	private static final String CREATE_NICINFO_TABLE = "create table "
			+ NICINFO_TABLE
			+ " (id text, ip text, mac text, description text, primary key (id)) "
			+ " with gc_grace_seconds = 0 and"
			+ " compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";

	// DML statements
	private static final String UPDATE_STATEMENT = "UPDATE " + NICINFO_TABLE
			+ " SET ip = ?, mac = ?, description = ? WHERE id = ?;";
	private static final String FINDALL_STATEMENT = "SELECT * FROM "
			+ NICINFO_TABLE + ";";
	private static final String FINDUNIQUE_STATEMENT = "SELECT * FROM "
			+ NICINFO_TABLE + " where id = ?;";

	/**
	 * With both reads and writes at quorum, a read overlaps at least one replica that acknowledged
	 * the last completed write.
	 */
	private final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;

	public NicInfoDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;

		// Check if table exists before creation
		if (!CassandraUtils.columnFamilyExists(keyspace, NICINFO_TABLE)) {
			// Runs only when the table is missing, so building a second DAO on the same keyspace
			// does not resend a plain CREATE TABLE, which Cassandra rejects for an existing table.
			initTable();
		}
	}

	public void initTable() throws ConnectionException {
		logger.info("Initializing " + NICINFO_TABLE + " table");
		keyspace.prepareQuery(NICINFO_CF)
				.setConsistencyLevel(ConsistencyLevel.CL_ALL)
				.withCql(CREATE_NICINFO_TABLE).execute();
	}

	/**
	 * Parameter order differs from bind order: the placeholders expect ip, mac, description, then
	 * id, matching the SET list and the WHERE clause. A CQL UPDATE writes the row even when no row
	 * with that id exists, so this also serves as insert. Returns true on success; a connection
	 * failure is logged and rethrown, never reported as false.
	 */
	public boolean update(String id, String desc, IpAddress nicip,
			MacAddress nicmac) throws ConnectionException {
		// Built directly rather than through query(), so this statement lacks the
		// addRetryForStringCols wrapping the finders get.
		PreparedCqlQuery<String, String> stmt = keyspace
				.prepareQuery(NICINFO_CF).setConsistencyLevel(consistency)
				.withCql(UPDATE_STATEMENT).asPreparedStatement();
		// The short string stored here is what toNicInfo later hands to IpAddress.valueOf.
		stmt.withStringValue(nicip.toShortString());
		stmt.withStringValue(nicmac.toString());
		stmt.withStringValue(desc);
		stmt.withStringValue(id);
		try {
			stmt.execute();
			return true;
		} catch (ConnectionException e) {
			logger.error("Exception occured while updating nicinfo - {}",
					e.getCause());
			throw e;
		}
	}

	/**
	 * Each row overwrites nicInfo, so only the last row the driver returns comes back; an empty
	 * table yields null.
	 */
	public NicInfo findAll() throws ConnectionException {
		NicInfo nicInfo = null;
		PreparedCqlQuery<String, String> statement = query(FINDALL_STATEMENT,
				consistency);
		try {
			OperationResult<CqlResult<String, String>> result = statement
					.execute();
			for (Row<String, String> row : result.getResult().getRows()) {
				ColumnList<String> columns = row.getColumns();
				nicInfo = toNicInfo(columns);
			}
		} catch (ConnectionException e) {
			logger.error(
					"Exception occured while extracting all nicinfo - {}",
					e.getCause());
			throw e;
		}

		return nicInfo;
	}

	/**
	 * id is the primary key, so at most one row matches; null when none does.
	 */
	public NicInfo find(String id) throws ConnectionException {
		NicInfo nicInfo = null;
		PreparedCqlQuery<String, String> statement = query(
				FINDUNIQUE_STATEMENT, consistency);
		statement.withStringValue(id);
		try {
			OperationResult<CqlResult<String, String>> result = statement
					.execute();
			for (Row<String, String> row : result.getResult().getRows()) {
				ColumnList<String> columns = row.getColumns();
				nicInfo = toNicInfo(columns);
			}
		} catch (ConnectionException e) {
			logger.error("Exception occured while extracting nicinfo - {}",
					e.getCause());
			throw e;
		}

		return nicInfo;
	}

	private NicInfo toNicInfo(ColumnList<String> columns) {

		// Columns are read by name, so the column order of SELECT * does not matter; a missing
		// column is read as null before parsing.
		return new NicInfo(columns.getStringValue("id", null),
				columns.getStringValue("description", null),
				IpAddress.valueOf(columns.getStringValue("ip", null)),
				MacAddress.valueOf(columns.getStringValue("mac", null)));
	}

	/**
	 * Shared by both finders: wraps the query with CassandraUtils.addRetryForStringCols before
	 * attaching the CQL, so the consistency level and the retry setting both apply to the returned
	 * statement.
	 */
	private PreparedCqlQuery<String, String> query(String cql,
			ConsistencyLevel cl) {
		return CassandraUtils
				.addRetryForStringCols(
						keyspace.prepareQuery(NICINFO_CF)
								.setConsistencyLevel(cl)).withCql(cql)
				.asPreparedStatement();
	}
}
