/*
 * Keeps the quarantine settings in one Cassandra row: blacklist and greylist redirect IPs, a set
 * of allowed IPs, response type, server type and a TTL. The constructor brings the schema up to
 * date in two steps: it creates the table when missing, then adds the servertype column when
 * missing. CREATE leaves servertype out, so a freshly made table also goes through the ALTER.
 * insert and update always write under the fixed id quarantinePropsDbId, while find and delete
 * take the id from the caller. Enum and IP values are stored as text and parsed back in
 * toQuarantineProps, which also supplies a server type for rows without one.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.google.common.base.Strings;
import com.hp.sdn.app.sentinel.model.QuarantineProps;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.util.ip.IpAddress;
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

import java.util.HashSet;
import java.util.Set;

import org.apache.cassandra.db.marshal.UTF8Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuarantinePropsDao {

	private static final Logger logger = LoggerFactory
			.getLogger(QuarantinePropsDao.class.getName());
	/**
	 * insert and update take no id from the caller and always write under this key; callers of
	 * find or delete must pass the same value to reach that row.
	 */
	private static String quarantinePropsDbId = "default-quarantineprops-id";
	private final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;

	private final Keyspace keyspace;

	private ColumnFamily<String, String> QUARANTINEPROPS_CF = ColumnFamily
			.newColumnFamily("quarantineprops", StringSerializer.get(),
					StringSerializer.get());

	public static final String QUARANTINEPROPS_TABLE = "quarantineprops";

	/**
	 * Leaves out servertype; the constructor adds that column with ALTERTABLE, so new tables and
	 * existing tables that lack it end up with the same schema.
	 */
	private static final String CREATE_QUARANTINEPROPS_TABLE = "create table "
			+ QUARANTINEPROPS_TABLE
			+ " (id text, blacklistredirectip text, greylistredirectip text, "
			+ "allowedips set<text>, responsetype text, ttl int, primary key (id))  "
			+ "with gc_grace_seconds = 0 and "
			+ "compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";

	// DML statements
	private static final String INSERT_STATEMENT = "INSERT INTO "
			+ QUARANTINEPROPS_TABLE + " (id, blacklistredirectip, greylistredirectip, "
			+ "allowedips, responsetype, servertype, ttl) VALUES (?, ?, ?, ?, ?, ?, ?);";
	private static final String UPDATE_STATEMENT = "UPDATE "
			+ QUARANTINEPROPS_TABLE
			+ " SET blacklistredirectip = ?, greylistredirectip = ?, "
			+ "allowedips = ?, responsetype = ?, servertype = ?, ttl = ? WHERE id = ?;";
	private static final String DELETE_STATEMENT = "DELETE FROM "
			+ QUARANTINEPROPS_TABLE + " WHERE id = ?;";
	private static final String FINDALL_STATEMENT = "SELECT * FROM "
			+ QUARANTINEPROPS_TABLE + ";";
	private static final String FINDBYID_STATEMENT = "SELECT * FROM "
			+ QUARANTINEPROPS_TABLE + " where id = ?;";
	
	/**
	 * One name shared by the ALTER statement, the existence check in the constructor and the read
	 * in toQuarantineProps.
	 */
	private static final String SERVERTYPE_COLUMN = "servertype";
			
	//DDL statement
	private static final String ALTERTABLE = "ALTER TABLE " + QUARANTINEPROPS_TABLE + " add " + SERVERTYPE_COLUMN + " text";

	public QuarantinePropsDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;

		// Check if table exists before creation
		if (!CassandraUtils
				.columnFamilyExists(keyspace, QUARANTINEPROPS_TABLE)) {
			initTable();
		}
		
		// Add the servertype column if it does not exist yet
		if (!CassandraUtils.columnExists(keyspace, QUARANTINEPROPS_TABLE, SERVERTYPE_COLUMN))
		{
			// Must come after initTable: a new table lacks servertype, and both INSERT and UPDATE
			// name that column, so Cassandra would reject them until the ALTER has run.
			alterExistingTable();
		}
	}

	/**
	 * Adds servertype as a text column; failures are logged and rethrown, so the constructor, and
	 * with it construction of the DAO, fails.
	 */
	private void alterExistingTable() throws ConnectionException {
		PreparedCqlQuery<String, String> stmt = keyspace
				.prepareQuery(QUARANTINEPROPS_CF)
				.setConsistencyLevel(consistency).withCql(ALTERTABLE)
				.asPreparedStatement();

		try {
			stmt.execute();
		} catch (ConnectionException e) {
			logger.error(
					"Exception occured while altering " + QUARANTINEPROPS_TABLE
							+ " - ", e.getCause());
			throw e;
		}
	}

	private void initTable() throws ConnectionException {
		logger.info("Initializing " + QUARANTINEPROPS_TABLE + " table");
		keyspace.prepareQuery(QUARANTINEPROPS_CF)
				.setConsistencyLevel(ConsistencyLevel.CL_ALL)
				.withCql(CREATE_QUARANTINEPROPS_TABLE).execute();
	}

	/**
	 * Binds the seven placeholders in the column order of INSERT_STATEMENT: id, the two redirect
	 * IPs, allowed IPs, response type, server type, TTL. A CQL INSERT on an existing id overwrites
	 * the named columns, so calling it twice still leaves one row. Returns true on success;
	 * failures are logged and rethrown.
	 */
	public boolean insert(QuarantinePropsInfo props) throws ConnectionException {
		PreparedCqlQuery<String, String> stmt = keyspace
				.prepareQuery(QUARANTINEPROPS_CF).setConsistencyLevel(consistency)
				.withCql(INSERT_STATEMENT).asPreparedStatement();
		stmt.withStringValue(quarantinePropsDbId);
		stmt.withStringValue(props.getBlackListredirectIp().toShortString());
		stmt.withStringValue(props.getGreyListredirectIp().toShortString());
		// The allowed IPs are bound as raw bytes of a serialized set<text>, encoded by
		// SetSerializer with UTF8 elements; a plain string value would not match the set column
		// type.
		SetSerializer<String> allowedIpsSerializer = new SetSerializer<String>(UTF8Type.instance);
		// toStringSet keys the set by short string, so addresses with the same short form are
		// stored once.
		stmt.withValue(allowedIpsSerializer.toByteBuffer(toStringSet(props.getAllowedIps())));
		// Enums are stored by name(), the exact form valueOf expects when toQuarantineProps reads
		// them back.
		stmt.withStringValue(props.getResType().name());
		stmt.withStringValue(props.getServerType().name());
		stmt.withIntegerValue(props.getTtl());
		try {
			stmt.execute();
			return true;
		} catch (ConnectionException e) {
			logger.error("Exception occured while inserting "
					+ QUARANTINEPROPS_TABLE + " - ", e.getCause());
			throw e;
		}
	}

	/**
	 * Binds the same values as insert, but with the id last, because UPDATE puts it in the WHERE
	 * clause after the six SET placeholders. allowedips is assigned as a whole set, so IPs left
	 * out of props are dropped from the row.
	 */
	public boolean update(QuarantinePropsInfo props) throws ConnectionException {
		PreparedCqlQuery<String, String> stmt = keyspace
				.prepareQuery(QUARANTINEPROPS_CF).setConsistencyLevel(consistency)
				.withCql(UPDATE_STATEMENT).asPreparedStatement();
		stmt.withStringValue(props.getBlackListredirectIp().toShortString());
		stmt.withStringValue(props.getGreyListredirectIp().toShortString());
		SetSerializer<String> allowedIpsSerializer = new SetSerializer<String>(
				UTF8Type.instance);
		stmt.withValue(allowedIpsSerializer.toByteBuffer(toStringSet(props
				.getAllowedIps())));
		stmt.withStringValue(props.getResType().name());
		stmt.withStringValue(props.getServerType().name());
		stmt.withIntegerValue(props.getTtl());
		stmt.withStringValue(quarantinePropsDbId);
		try {
			stmt.execute();
			return true;
		} catch (ConnectionException e) {
			logger.error("Exception occured while inserting "
					+ QUARANTINEPROPS_TABLE + " - ", e.getCause());
			throw e;
		}
	}

	/**
	 * Deletes the row with the given id; to remove the row written by insert, the caller must pass
	 * the fixed key. Returns true even when no row matched, since a plain CQL DELETE reports no
	 * match count.
	 */
	public boolean delete(String id) throws ConnectionException {
		try {
			keyspace.prepareQuery(QUARANTINEPROPS_CF)
					.setConsistencyLevel(consistency).withCql(DELETE_STATEMENT)
					.asPreparedStatement().withStringValue(id).execute();
			return true;
		} catch (ConnectionException e) {
			logger.error("Exception occured while deleting "
					+ QUARANTINEPROPS_TABLE + " - {}", e.getCause());
			throw e;
		}
	}

	/**
	 * Each row overwrites props, so only the last row the driver returns comes back, and null when
	 * the table is empty. When only this class's insert and update have written to the table, it
	 * holds at most one row.
	 */
	public QuarantineProps findAll() throws ConnectionException {
		QuarantineProps props = null;
		PreparedCqlQuery<String, String> statement = keyspace
				.prepareQuery(QUARANTINEPROPS_CF).setConsistencyLevel(consistency)
				.withCql(FINDALL_STATEMENT).asPreparedStatement();
		try {
			OperationResult<CqlResult<String, String>> result = statement
					.execute();
			for (Row<String, String> row : result.getResult().getRows()) {
				ColumnList<String> columns = row.getColumns();
				props = toQuarantineProps(columns);
			}
		} catch (ConnectionException e) {
			logger.error("Exception occured while extracting all "
					+ QUARANTINEPROPS_TABLE + " - {}", e.getCause());
			throw e;
		}

		return props;
	}

	/**
	 * Primary-key lookup, so at most one row matches; returns null if the id is absent.
	 */
	public QuarantineProps find(String id) throws ConnectionException {
		PreparedCqlQuery<String, String> statement = keyspace
				.prepareQuery(QUARANTINEPROPS_CF).setConsistencyLevel(consistency)
				.withCql(FINDBYID_STATEMENT).asPreparedStatement();
		statement.withStringValue(id);
		QuarantineProps prop = null;
		try {
			OperationResult<CqlResult<String, String>> result = statement
					.execute();
			for (Row<String, String> row : result.getResult().getRows()) {
				ColumnList<String> columns = row.getColumns();
				prop = toQuarantineProps(columns);
			}
		} catch (ConnectionException e) {
			logger.error("Exception occured while extracting "
					+ QUARANTINEPROPS_TABLE + " - {}", e.getCause());
			throw e;
		}

		return prop;
	}

	/**
	 * Parses each stored string with IpAddress.valueOf into a new HashSet, undoing toStringSet.
	 */
	private Set<IpAddress> toIpAddressSet(Set<String> ips) {
		Set<IpAddress> ipSet = new HashSet<IpAddress>();
		for (String ip : ips) {
			ipSet.add(IpAddress.valueOf(ip));
		}
		return ipSet;
	}
	
	/**
	 * Uses toShortString, the same text form written for the two redirect IP columns.
	 */
	private Set<String> toStringSet(Set<IpAddress> ips) {
		Set<String> stringSet = new HashSet<String>();
		for (IpAddress ip : ips) {
			stringSet.add(ip.toShortString());
		}
		return stringSet;
	}

	private QuarantineProps toQuarantineProps(ColumnList<String> columns) {
		// Falls back to an empty set when allowedips is absent, so toIpAddressSet gets no null
		// from here.
		Set<String> allowedIps = columns.getValue("allowedips",
				new SetSerializer<String>(UTF8Type.instance),
				new HashSet<String>());
		// Rows with no servertype value, such as those written before the ALTER ran, get INTERNAL.
		// Any other stored text must exactly match a ServerType constant name, or valueOf throws
		// IllegalArgumentException.
		QuarantinePropsInfo.ServerType serverType = QuarantinePropsInfo.ServerType.INTERNAL; //default value
		if (!Strings.isNullOrEmpty(columns.getStringValue(SERVERTYPE_COLUMN, null)))
		{
			serverType = QuarantinePropsInfo.ServerType.valueOf(columns.getStringValue(SERVERTYPE_COLUMN, null));
		}
		return new QuarantineProps(
				columns.getStringValue("id", null),
				IpAddress.valueOf(columns.getStringValue("blacklistredirectip",
						null)),
				IpAddress.valueOf(columns.getStringValue("greylistredirectip",
						null)),
				toIpAddressSet(allowedIps),
				QuarantinePropsInfo.ResponseType.valueOf(columns
						.getStringValue("responsetype", null)),
				serverType,
				columns.getIntegerValue("ttl", null));
	}

}
