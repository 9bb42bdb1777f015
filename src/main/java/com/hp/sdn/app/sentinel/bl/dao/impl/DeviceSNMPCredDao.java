/*
 * Keeps SNMPv3 credentials for devices in one CQL table, one row per entry id, and creates that
 * table in the constructor if it is missing. insert encrypts both passwords with SentinelCrypto
 * and stores the protocol enums by name. findAll reverses this by decrypting the passwords and
 * mapping the names back through SnmpKey, so the two methods must agree on column names and
 * encoding. Every data statement is built by the query helper at quorum consistency.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.sdn.app.sentinel.utils.SentinelCrypto;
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

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSNMPCredDao {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSNMPCredDao.class.getName());
    /**
     * The statements name the devicesnmpcreds table directly, so this handle serves only to
     * prepare CQL queries.
     */
    private ColumnFamily<String, String> SNMPCREDS_CF = ColumnFamily.newColumnFamily("devicesnmpcreds",
            StringSerializer.get(), StringSerializer.get());
    private final Keyspace keyspace;
    public static final String SNMPCREDS_TABLE = "devicesnmpcreds";
    private static final String CREATE_SNMPCREDS_TABLE = "create table devicesnmpcreds (id text, username text, authpass text,"
            + " authprotocol text, privprotocol text, privacypass text, timeout int, retries int, primary key (id))"
            + "  with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";

    /**
     * A CQL INSERT overwrites any row with the same id, so inserting an existing entry again
     * replaces its credentials.
     */
    private static final String INSERT_STATEMENT = "INSERT INTO devicesnmpcreds (id, username, authpass, authprotocol, privprotocol, "
            + "privacypass, timeout, retries) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * TRUNCATE removes every row of the table in one statement.
     */
    private static final String DELETE_ALL_STATEMENT = "TRUNCATE devicesnmpcreds ;";
    private static final String FINDALL_STATEMENT = "SELECT * FROM devicesnmpcreds;";
    private final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;

    public DeviceSNMPCredDao(Keyspace keyspace) throws ConnectionException {
	this.keyspace = keyspace;
	if (!CassandraUtils.columnFamilyExists(keyspace, SNMPCREDS_TABLE)) {
	    initTable();
	}
    }

    public void initTable() throws ConnectionException {
	logger.info("Initializing devicesnmpcreds table");
	keyspace.prepareQuery(SNMPCREDS_CF).setConsistencyLevel(ConsistencyLevel.CL_ALL).withCql(CREATE_SNMPCREDS_TABLE)
		.execute();
    }

    public boolean insert(SnmpKey creds) throws ConnectionException, GeneralSecurityException {

	PreparedCqlQuery<String, String> stmt = query(INSERT_STATEMENT);
	stmt.withStringValue(creds.getEntryId());
	stmt.withStringValue(creds.getUserName());
	// Passwords are stored only as ciphertext; a GeneralSecurityException from encryption leaves
	// the method before anything is executed.
	stmt.withStringValue(SentinelCrypto.encrypt(creds.getAuthorizationPassword()));
	// Protocol types are stored by enum name and read back by SnmpKey.getAuthType and getPrivType
	// in toDeviceSecurityInfo.
	stmt.withStringValue(creds.getAuthorizationType().name());
	stmt.withStringValue(creds.getPrivacyType().name());
	stmt.withStringValue(SentinelCrypto.encrypt(creds.getPrivacyPassword()));
	stmt.withIntegerValue(creds.getTimeout());
	stmt.withIntegerValue(creds.getRetries());

	try {
	    stmt.execute();
	    // Returns true on success; failures are logged and rethrown rather than reported as false.
	    return true;
	} catch (ConnectionException e) {
	    logger.error("Exception occured while inserting devicesnmpcreds - ", e.getCause());
	    throw e;
	}
    }

    public boolean deleteAll() throws ConnectionException {
	try {
	    PreparedCqlQuery<String, String> statement = query(DELETE_ALL_STATEMENT);
	    statement.execute();
	    return true;
	} catch (ConnectionException e) {
	    logger.error("Exception occured while deleting devicesnmpcreds - {}", e.getCause());
	    throw e;
	}
    }

    public List<SnmpKey> findAll() throws ConnectionException, GeneralSecurityException {

	List<SnmpKey> creds = new ArrayList<>();
	PreparedCqlQuery<String, String> statement = query(FINDALL_STATEMENT);
	try {
	    OperationResult<CqlResult<String, String>> result = statement.execute();

	    // Every row is converted, and a row whose password fails to decrypt throws
	    // GeneralSecurityException, so no list is returned.
	    for (Row<String, String> row : result.getResult().getRows()) {
		ColumnList<String> columns = row.getColumns();
		SnmpKey cred = toDeviceSecurityInfo(columns);
		creds.add(cred);
	    }
	    return creds;

	} catch (ConnectionException e) {
	    logger.error("Exception occured while extracting devicesnmpcreds - {}", e.getCause());
	    throw e;
	}
    }

    private SnmpKey toDeviceSecurityInfo(ColumnList<String> columns)
            throws GeneralSecurityException {
        // Values are passed as auth password, auth type, privacy password and privacy type, which
        // is not the column order. Missing timeout or retries columns come back as null.
        return SnmpKey.forSnmpV3(columns.getStringValue("id", null),
                columns.getStringValue("username", null),
                SentinelCrypto.decrypt(columns.getStringValue("authpass", null)),
                SnmpKey.getAuthType(columns.getStringValue("authprotocol", null)),
                SentinelCrypto.decrypt(columns.getStringValue("privacypass", null)),
                SnmpKey.getPrivType(columns.getStringValue("privprotocol", null)),
                columns.getIntegerValue("timeout", null),
                columns.getIntegerValue("retries", null));
    }

    /**
     * Shared builder for every data statement: it sets quorum consistency, passes the query
     * through CassandraUtils.addRetryForStringCols, then returns a prepared statement ready for
     * positional binding.
     */
    private PreparedCqlQuery<String, String> query(String cqlQueryStr) {
	return CassandraUtils
		.addRetryForStringCols(keyspace.prepareQuery(SNMPCREDS_CF).setConsistencyLevel(consistency))
		.withCql(cqlQueryStr).asPreparedStatement();
    }

}
