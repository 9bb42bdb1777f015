/*
 * Persists discovered network devices in a Cassandra table, one row per MAC address and IP address
 * pair. insert writes a device and update rewrites its non-key fields. updateSIStatus changes only
 * the sistatus flag, and delete removes a row. find and findAll read devices back through
 * toNetworkDevice, which turns a row into a NetworkDevice. Every statement except table creation
 * is built by query at quorum consistency. Connection failures are logged and rethrown to the
 * caller unchanged.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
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
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkDeviceDao {

	private static final Logger logger = LoggerFactory.getLogger(NetworkDeviceDao.class.getName());
	private ColumnFamily<String, String> NETWORKDEVICES_CF =
            ColumnFamily.newColumnFamily("networkdevices", StringSerializer.get(), StringSerializer.get());
	
	private final Keyspace keyspace;

	public static final String NETWORKDEVICES_TABLE = "networkdevices";
    /**
     * In primary key (macaddress, ipaddress), macaddress is the partition key and ipaddress a
     * clustering column. One MAC can therefore hold several rows, one per IP, and each single-row
     * statement must supply both.
     */
    private static final String CREATE_NETWORKDEVICES_TABLE =
			"create table " + NETWORKDEVICES_TABLE + " " +
            "(id text, firmware text, ipaddress text, macaddress text, mfr text, " +
            "mode text, model text, sistatus boolean, sisupported boolean, " +
            "primary key (macaddress, ipaddress))  " +
            "with gc_grace_seconds = 0 "
            + "and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";

    /**
     * Like any CQL INSERT this is an upsert: a device whose MAC and IP pair already exists
     * overwrites that row.
     */
    private static final String INSERT_STATEMENT =
            "INSERT INTO " + NETWORKDEVICES_TABLE + " " +
            "(id, firmware, ipaddress, macaddress, mfr, mode, model, sistatus, sisupported)" +
            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    
    private static final String DELETE_STATEMENT = "DELETE FROM "+ NETWORKDEVICES_TABLE+ " WHERE macaddress = ? and ipaddress = ?;";

    /**
     * Sets every non-key column; CQL cannot change key columns in an UPDATE, so moving a device to
     * a new MAC or IP means delete and then insert.
     */
    private static final String UPDATE_STATEMENT =
            "UPDATE " + NETWORKDEVICES_TABLE + " SET id = ?, firmware = ?, mfr = ?, mode = ?, " +
            "model = ?, sistatus = ?, sisupported = ? WHERE macaddress = ? and ipaddress = ?;";

    private static final String UPDATE_SISTATUS_STATEMENT =
            "UPDATE "+NETWORKDEVICES_TABLE +" SET sistatus = ? WHERE macaddress = ? and ipaddress = ?;";

    private static final String FINDALL_STATEMENT =
			"SELECT * FROM " + NETWORKDEVICES_TABLE + ";";
	
	private static final String FINDUNIQUE_STATEMENT =
			"SELECT * FROM " + NETWORKDEVICES_TABLE + " where macaddress = ? and ipaddress = ?;";
	
	private final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
	
	public NetworkDeviceDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
        if (!CassandraUtils.columnFamilyExists(keyspace, NETWORKDEVICES_TABLE)) {
            initTable();
        }
    }

    /**
     * Runs the CREATE TABLE directly on the keyspace at CL_ALL rather than through query.
     */
    public void initTable() throws ConnectionException {
		logger.info("Initializing " + NETWORKDEVICES_TABLE + " table");
        this.keyspace.prepareQuery(this.NETWORKDEVICES_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                .withCql(CREATE_NETWORKDEVICES_TABLE)
		        .execute();
	}

	public boolean insert(NetworkDevice networkDevice) throws ConnectionException {
        PreparedCqlQuery<String, String> stmt = query(INSERT_STATEMENT, this.consistency);

        stmt.withStringValue(networkDevice.getId());
        stmt.withStringValue(networkDevice.getFirmware());
        // Addresses are stored as text: the IP via toShortString and the MAC via toString. delete
        // and find take raw strings, so callers must pass them in these same forms or no row
        // matches.
        stmt.withStringValue(networkDevice.getIpAddress().toShortString());
        stmt.withStringValue(networkDevice.getMacAddress().toString());
        stmt.withStringValue(networkDevice.getMfr());
        // The mode is stored as its toString text and read back with VirtualizationMode.valueOf,
        // so the two must agree for the row to load.
        stmt.withStringValue(networkDevice.getVirtMode().toString());
        stmt.withStringValue(networkDevice.getModel());
        stmt.withBooleanValue(networkDevice.getSiStatus());
        stmt.withBooleanValue(networkDevice.isSiSupported());

        try{
            stmt.execute();
            return true;

        }catch (ConnectionException e) {
            logger.error("Exception occured while inserting networkdevices - {}", e.getCause());
            throw e;
        }

	}

    /**
     * Returns the same object it was given once the write succeeds; nothing is reread from the
     * table.
     */
    public NetworkDevice update(NetworkDevice networkDevice) throws ConnectionException {
        PreparedCqlQuery<String, String> stmt = query(UPDATE_STATEMENT, this.consistency);
        stmt.withStringValue(networkDevice.getId());
        stmt.withStringValue(networkDevice.getFirmware());
        stmt.withStringValue(networkDevice.getMfr());
        stmt.withStringValue(networkDevice.getVirtMode().toString());
        stmt.withStringValue(networkDevice.getModel());
        stmt.withBooleanValue(networkDevice.getSiStatus());
        stmt.withBooleanValue(networkDevice.isSiSupported());
        // Key values bind last because the WHERE clause follows the SET list: non-key fields in
        // SET order, then macaddress, then ipaddress.
        stmt.withStringValue(networkDevice.getMacAddress().toString());
        stmt.withStringValue(networkDevice.getIpAddress().toShortString());

        try {
            stmt.execute();
            return networkDevice;
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating networkdevices - {}", e.getCause());
            throw e;
        }
    }

    /**
     * Touches only sistatus and leaves the rest of the row as stored. As with any CQL UPDATE, an
     * absent MAC and IP pair gets a new row holding just the key and this column.
     */
    public boolean updateSIStatus(boolean status, MacAddress mac, IpAddress ip) throws ConnectionException {
        PreparedCqlQuery<String, String> stmt = query(UPDATE_SISTATUS_STATEMENT, this.consistency);
        stmt.withBooleanValue(status);
        stmt.withStringValue(mac.toString());
        stmt.withStringValue(ip.toShortString());
        try {
            stmt.execute();
            return true;
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating networkdevices - {}", e.getCause());
            throw e;
        }
    }

    /**
     * Succeeds even when no such row exists, since a CQL DELETE of an absent row is not an error.
     */
    public boolean delete(String macAddress, String ipAddress) throws ConnectionException {

        try {
            PreparedCqlQuery<String, String> statement = query(DELETE_STATEMENT, this.consistency);
            statement.withStringValue(macAddress);
            statement.withStringValue(ipAddress)
                    .execute();
            return true;
        } catch (ConnectionException e) {
            logger.error("Exception occured while deleting networkdevices - {}", e.getCause());
            throw e;
        }
    }

    /**
     * Scans the whole table; every row goes through toNetworkDevice, so an exception while
     * converting any one row aborts the whole list.
     */
    public List<NetworkDevice> findAll() throws ConnectionException {
        List<NetworkDevice> devices = new ArrayList<NetworkDevice>();
        PreparedCqlQuery<String, String> statement = query(FINDALL_STATEMENT, this.consistency);

		OperationResult<CqlResult<String, String>> result;

        try {
            result = statement.execute();
            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                NetworkDevice device = toNetworkDevice(columns);

                devices.add(device);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting networkdevices - {}", e.getCause());
            throw e;
        }

		return devices;
	}

	public NetworkDevice find(String macAddress, String ipAddress) throws ConnectionException {
		PreparedCqlQuery<String, String> statement = query(FINDUNIQUE_STATEMENT, this.consistency);
		statement.withStringValue(macAddress);
		statement.withStringValue(ipAddress);
		OperationResult<CqlResult<String, String>> result;
        NetworkDevice device = null;
        try {
            result = statement.execute();
            Rows<String, String> rows;
            rows = result.getResult().getRows();
            // The full primary key is given, so at most one row can match; null is returned when
            // none does.
            if (!rows.isEmpty()) {
                Row<String, String> row = rows.getRowByIndex(0);
                ColumnList<String> columns = row.getColumns();

                device = toNetworkDevice(columns);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting networkdevice - {}", e.getCause());
            throw e;
        }
        return device;
	}

    /**
     * Rebuilds a device from a row by reversing the text conversions in insert: IP and MAC through
     * their valueOf methods and mode through VirtualizationMode.valueOf.
     */
    private NetworkDevice toNetworkDevice(ColumnList<String> columns) {
        String dbId = columns.getStringValue("id", null);
        NetworkDevice device = new NetworkDevice(dbId);

        device.setFirmware(columns.getStringValue("firmware", null));
        device.setIpAddress(IpAddress.valueOf(columns.getStringValue("ipaddress", null)));
        device.setMacAddress(MacAddress.valueOf(columns.getStringValue("macaddress", null)));
        device.setMfr(columns.getStringValue("mfr", null));
        device.setVirtMode(VirtualizationMode.valueOf(columns.getStringValue("mode", null)));
        device.setModel(columns.getStringValue("model", null));
        device.setSiStatus(columns.getBooleanValue("sistatus", null));
        device.setSiSupported(columns.getBooleanValue("sisupported", null));
        return device;
    }

    /**
     * Used by every statement except table creation. The prepared query is passed through
     * CassandraUtils.addRetryForStringCols before the CQL is set and the statement prepared.
     */
    private PreparedCqlQuery<String,String> query(String cql, ConsistencyLevel cl) {
        return CassandraUtils.addRetryForStringCols(this.keyspace.prepareQuery(NETWORKDEVICES_CF).setConsistencyLevel(cl))
                .withCql(cql).asPreparedStatement();
    }

}
