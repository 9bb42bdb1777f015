/*
 * Stores threshold policy entries in a Cassandra table through Astyanax, using prepared CQL
 * statements for upserts, state changes, deletes and reads, plus a Thrift all-rows scan as a
 * second way to list them. The constructor creates and seeds the table with two default entries
 * only when the table does not exist yet, then converts those in-memory defaults into
 * ThresholdConfig values kept in an enum map. Every read passes each row through fromCol, which
 * decodes the known columns with their serializers, and then fromMap, which builds the entry or
 * drops the row. Connection failures are logged and rethrown unchecked through Guava's
 * Throwables.propagate, except in findAllViaThrift, which returns an empty list.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyType;
import com.hp.sdn.app.sentinel.model.EndPointAction;
import com.hp.sdn.app.sentinel.model.ThresholdConfig;
import com.hp.sdn.app.sentinel.model.ThresholdType;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyEntry.AdminState;
import com.hp.sdn.app.sentinel.policy.PolicyStore;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.sdn.app.sentinel.utils.Strings;
import com.netflix.astyanax.ExceptionCallback;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.Serializer;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.BooleanSerializer;
import com.netflix.astyanax.serializers.IntegerSerializer;
import com.netflix.astyanax.serializers.LongSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThresholdPolicyStore implements PolicyStore<ThresholdPolicyType> {

    private static final Logger logger = LoggerFactory.getLogger(ThresholdPolicyStore.class.getName());
    private Keyspace keyspace;
    /**
     * Quorum is used for every statement except table creation and the seeding writes, which ask
     * for CL_ALL.
     */
    private final ConsistencyLevel CL = ConsistencyLevel.CL_QUORUM;
    private final ThresholdPolicyType policyType = new ThresholdPolicyType();
    public static final String THRESHOLDPOLICY_TABLE = "thresholdpolicy";

    /**
     * Serves only as the handle passed to prepareQuery; the CQL text, not this definition, decides
     * which columns are read or written.
     */
    private ColumnFamily<String, String> THRESHOLDPOLICY_CF
            = ColumnFamily.newColumnFamily(
                    THRESHOLDPOLICY_TABLE,
                    StringSerializer.get(),
                    StringSerializer.get());

    /**
     * Built when the store is constructed, so its createTime is the construction time. It depends
     * on policyType being initialised first, which the field order above guarantees.
     */
    private final ThresholdPolicyEntry DEFAULT_UT = new ThresholdPolicyEntry(
            "default-uniq-threat-id",
            "Unique Threats",
            "Global Default threshold for unique threats",
            PolicyEntry.AdminState.DISABLED,
            policyType.typeId(),
            true, System.currentTimeMillis(),
            25, "blockAndNotify", 60);

    /**
     * Its id is matched literally in fromEntry to select DNS_PER_SECOND; any other id falls
     * through to UNIQUE_THREATS.
     */
    private final ThresholdPolicyEntry DEFAULT_DPS = new ThresholdPolicyEntry(
            "default-dns-persec-id",
            "DNS request per second",
            "Global Default threshold for incoming DNS requests per second",
            PolicyEntry.AdminState.DISABLED,
            policyType.typeId(),
            true, System.currentTimeMillis(),
            1000, "blockAndNotify", 60);

    /**
     * Filled in the constructor from the two in-memory default entries, not from rows read back
     * from the table.
     */
    private final EnumMap<ThresholdType, ThresholdConfig> DEFAULT_THRESHOLDS = new EnumMap<>(ThresholdType.class);

    /**
     * Maps each non-key column name to the serializer fromCol decodes it with. Its size of nine is
     * also the count fromMap checks against. The names are lower case because CQL folds the
     * unquoted createTime in the CREATE statement to createtime.
     */
    private static final Map<String, Serializer<?>> colDesc = new HashMap<>();

    static {
        colDesc.put("name", StringSerializer.get());
        colDesc.put("description", StringSerializer.get());
        colDesc.put("type", StringSerializer.get());
        colDesc.put("state", StringSerializer.get());
        colDesc.put("isdefault", BooleanSerializer.get());
        colDesc.put("createtime", LongSerializer.get());
        colDesc.put("thresholdvalue", IntegerSerializer.get());
        colDesc.put("action", StringSerializer.get());
        colDesc.put("actionexpirationtime", IntegerSerializer.get());
    }

    /**
     * Returning false tells the Astyanax all-rows query to stop iterating after a connection error
     * instead of retrying.
     */
    private final ExceptionCallback BREAK_ON_EXCEPTION = new ExceptionCallback() {
        @Override
        public boolean onException(ConnectionException ce) {
            logger.error("Error AllRowsQuery on table breaking iteration {}", THRESHOLDPOLICY_TABLE);
            return false;
        }
    };

    /*
     * CQL statements for the policy table.
     */
    private static final String CREATE_THRESHOLDPOLICY_TABLE
            = "create table " + THRESHOLDPOLICY_TABLE
            + " (id text, "
            + "name text, "
            + "description text, "
            + "type text, "
            + "state text, "
            + "isdefault boolean, "
            + "createTime bigint, "
            + "thresholdvalue int, "
            + "action text, "
            + "actionexpirationtime int, "
            + "primary key (id))  with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";

    /**
     * Values bind by position: the nine SET values in this order, then the id last, which is the
     * order update() follows.
     */
    private static final String UPDATE_STATEMENT
            = "UPDATE " + THRESHOLDPOLICY_TABLE
            + " SET name = ?, "
            + "description = ?, "
            + "type = ?, "
            + "state = ?, "
            + "isdefault = ?, "
            + "createTime = ?, "
            + "thresholdvalue = ?, "
            + "action = ?, "
            + "actionexpirationtime = ? "
            + "WHERE id = ?;";

    /**
     * Changes only the state column and leaves the row's other columns as they are.
     */
    private static final String SETSTATE_STATEMENT
            = "UPDATE " + THRESHOLDPOLICY_TABLE
            + " SET state = ? "
            + "WHERE id = ?;";

    private static final String DELETE_STATEMENT
            = "DELETE FROM " + THRESHOLDPOLICY_TABLE
            + " WHERE id = ?;";

    /**
     * Reads the whole table with no limit or paging.
     */
    private static final String FINDALL_STATEMENT
            = "SELECT * FROM " + THRESHOLDPOLICY_TABLE + ";";

    private static final String FINDBYID_STATEMENT
            = "SELECT * FROM " + THRESHOLDPOLICY_TABLE
            + " where id = ?;";

    /**
     * When the table already exists, nothing is written, so defaults that were edited or deleted
     * earlier are not restored. A failure in the existence check or in the CREATE is rethrown and
     * aborts construction.
     */
    public ThresholdPolicyStore(Keyspace keyspace) {
        this.keyspace = keyspace;
        try {
            if (!CassandraUtils.columnFamilyExists(keyspace, THRESHOLDPOLICY_TABLE)) {
                initTable();
                // Runs only after a successful CREATE; a write failure here surfaces as an
                // unchecked exception from update, which the catch below does not intercept.
                populateTable();
            }
        } catch (ConnectionException ex) {
            Throwables.propagate(ex);
        }
        // Both defaults are DISABLED, so both configs start with isEnabled false whatever the
        // stored rows say.
        DEFAULT_THRESHOLDS.put(ThresholdType.DNS_PER_SECOND, fromEntry(DEFAULT_DPS));
        DEFAULT_THRESHOLDS.put(ThresholdType.UNIQUE_THREATS, fromEntry(DEFAULT_UT));
    }

    private void initTable() throws ConnectionException {
        logger.info("Initializing {} table", THRESHOLDPOLICY_TABLE);
        // CL_ALL requires every replica to acknowledge the schema change.
        keyspace.prepareQuery(THRESHOLDPOLICY_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                .withCql(CREATE_THRESHOLDPOLICY_TABLE)
                .execute();
    }

    private void populateTable() {
        update(DEFAULT_UT, ConsistencyLevel.CL_ALL);
        update(DEFAULT_DPS, ConsistencyLevel.CL_ALL);
    }

    /**
     * Returns the same map instance that the constructor filled, on every call.
     */
    public EnumMap<ThresholdType, ThresholdConfig> defaultPolicies() {
        return DEFAULT_THRESHOLDS;
    }

    public boolean update(ThresholdPolicyEntry policyEntry) {
        return update(policyEntry, CL);
    }

    /**
     * CQL UPDATE acts as an upsert, so this both creates new rows and overwrites existing ones
     * with the same id. It returns true on success; on failure it throws rather than returning
     * false.
     */
    public boolean update(ThresholdPolicyEntry policyEntry, ConsistencyLevel cl) {
        PreparedCqlQuery<String, String> stmt = query(UPDATE_STATEMENT, cl);
        stmt.withStringValue(policyEntry.name());
        stmt.withStringValue(policyEntry.description());
        stmt.withStringValue(policyEntry.policyType());
        stmt.withStringValue(policyEntry.state().name());
        stmt.withBooleanValue(policyEntry.isDefault());
        stmt.withLongValue(policyEntry.createdAt());
        stmt.withIntegerValue(policyEntry.getThresholdvalue());
        stmt.withStringValue(policyEntry.getAction());
        stmt.withIntegerValue(policyEntry.getActionexpirationtime());
        // The id goes last to match the WHERE clause of UPDATE_STATEMENT.
        stmt.withStringValue(policyEntry.entryId());

        try {
            stmt.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating " + THRESHOLDPOLICY_TABLE + " table", e.getCause());
            Throwables.propagate(e);
        }

        return true;
    }

    @Override
    public boolean delete(String entryId) {
        PreparedCqlQuery<String, String> statement = query(DELETE_STATEMENT, CL);
        try {
            statement.withStringValue(entryId).execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while deleting " + THRESHOLDPOLICY_TABLE + " table entry", e.getCause());
            Throwables.propagate(e);
        }
        return true;
    }

    @Override
    public List<PolicyEntry<ThresholdPolicyType>> findAll() {
        List<PolicyEntry<ThresholdPolicyType>> policies = new ArrayList<>();
        PreparedCqlQuery<String, String> statement = query(FINDALL_STATEMENT, CL);
        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                String key = columns.getStringValue("id", "");
                PolicyEntry<ThresholdPolicyType> policy = fromCol(columns, key);
                if (policy != null) {
                    policies.add(policy);
                }
            }

        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting " + THRESHOLDPOLICY_TABLE + " entries", e.getCause());
            Throwables.propagate(e);
        }
        return policies;
    }

    /**
     * Scans the column family through Thrift 500 rows per page and takes the key from the row key
     * rather than from an id column. A connection error is logged and yields an empty list instead
     * of an exception.
     */
    public List<PolicyEntry<ThresholdPolicyType>> findAllViaThrift() {
        List<PolicyEntry<ThresholdPolicyType>> policies = new ArrayList<>();
        Rows<String, String> rows;
        try {
            OperationResult<Rows<String, String>> res = keyspace.prepareQuery(THRESHOLDPOLICY_CF)
                    .setConsistencyLevel(CL)
                    .withRetryPolicy(CassandraUtils.RETRY_POLICY)
                    .getAllRows()
                    .setRowLimit(500)
                    .setExceptionCallback(BREAK_ON_EXCEPTION)
                    .execute();
            rows = res.getResult();
        } catch (ConnectionException ex) {
            rows = null;
            logger.error("Exception occured while reading " + THRESHOLDPOLICY_TABLE + " entries", ex.getCause());
        }

        if (rows == null) {
            return policies;
        }

        for (Row<String, String> row : rows) {
            ColumnList<String> columns = row.getColumns();
            PolicyEntry<ThresholdPolicyType> policy = fromCol(columns, row.getKey());
            if (policy != null) {
                policies.add(policy);
            }
        }
        return policies;
    }

    @Override
    public PolicyEntry<ThresholdPolicyType> find(String entryId) {
        PreparedCqlQuery<String, String> statement = query(FINDBYID_STATEMENT, CL);
        statement.withStringValue(entryId);
        PolicyEntry<ThresholdPolicyType> policy = null;
        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            Rows<String, String> rows = result.getResult().getRows();
            if (!rows.isEmpty()) {
                Row<String, String> row = rows.getRowByIndex(0);
                ColumnList<String> columns = row.getColumns();
                policy = fromCol(columns, entryId);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting " + THRESHOLDPOLICY_TABLE + " entry", e.getCause());
            Throwables.propagate(e);
        }
        return policy;
    }

    @Override
    public boolean setState(final AdminState state, String entryId) {
        PreparedCqlQuery<String, String> stmt = query(SETSTATE_STATEMENT, CL);
        stmt.withStringValue(state.name());
        stmt.withStringValue(entryId);
        try {
            stmt.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating state of a policy", e.getCause());
            Throwables.propagate(e);
        }
        return true;
    }

    /**
     * Returns null for a null column list or an empty key. Column names are trimmed of whitespace
     * before lookup. Columns not in colDesc, such as the id column from SELECT *, are ignored.
     * Null values are not stored, so fromMap counts them as missing.
     */
    private PolicyEntry<ThresholdPolicyType> fromCol(ColumnList<String> cols, String rk) {
        if (null == cols || Strings.isEmpty(rk)) {
            logger.error("DB Error NULL columnlist or invalid row key:[{}]", rk);
            return null;
        }

        Map<String, Object> colVals = new HashMap<>();
        colVals.put("id", rk);
        for (Column<String> col : cols) {
            if (null == col) {
                logger.error("DB Error NULL column received table [{}]", THRESHOLDPOLICY_TABLE);
                continue;
            }
            String colName = Strings.trimAllWhitespace(col.getName());
            if (colDesc.containsKey(colName)) {
                // Each value is decoded with the serializer registered for its column, for example
                // LongSerializer for createtime.
                Object val = col.getValue(colDesc.get(colName));
                if (null != val) {
                    colVals.put(colName, val);
                }
            }
        }
        return fromMap(colVals);
    }

    private PolicyEntry<ThresholdPolicyType> fromMap(Map<String, Object> args) {
        // The map always holds "id" on top of the described columns, so it must hold one more
        // value than colDesc: any absent column drops the row here.
        if (args.size() <= colDesc.size()) {
            logger.error("DB Error missing columns in table [{}]", THRESHOLDPOLICY_TABLE);
            return null;
        }

        PolicyEntry<ThresholdPolicyType> pol;
        String id = (String) args.get("id");
        try {
            String name = (String) args.get("name");
            String description = (String) args.get("description");
            String type = (String) args.get("type");
            String state = (String) args.get("state");
            // Unboxing a null value throws NullPointerException, and an unknown state string makes
            // AdminState.valueOf throw IllegalArgumentException. The catch below turns either case
            // into a dropped row.
            boolean isDefault = (Boolean) args.get("isdefault");
            String action = (String) args.get("action");
            int actionexpirationtime = (Integer) args.get("actionexpirationtime");
            int thresholdValue = (Integer) args.get("thresholdvalue");
            long createTime = (Long) args.get("createtime");
            // For example, a stored row with state "DISABLED", thresholdvalue 1000 and
            // actionexpirationtime 60 becomes a disabled entry with those values.
            pol = new ThresholdPolicyEntry(id, name, description, AdminState.valueOf(state), type,
                    isDefault, createTime, thresholdValue, action, actionexpirationtime);
        } catch (IllegalArgumentException | NullPointerException ex) {
            pol = null;
            logger.error("DB Error Processing Threshold policy Entry {}", id, ex.getMessage());
        }
        return pol;
    }

    /**
     * Requires a ThresholdPolicyEntry because of the cast. For DEFAULT_DPS it yields
     * DNS_PER_SECOND, enabled false (state DISABLED), threshold 1000, expiration 60, and the
     * action parsed from "blockAndNotify" by EndPointAction.fromString.
     */
    final ThresholdConfig fromEntry(PolicyEntry<ThresholdPolicyType> entry) {
        ThresholdPolicyEntry ent = (ThresholdPolicyEntry) entry;
        ThresholdType tt;
        if (ent.entryId().equals("default-dns-persec-id")) {
            tt = ThresholdType.DNS_PER_SECOND;
        } else {
            tt = ThresholdType.UNIQUE_THREATS;
        }
        boolean isEnabled = ent.state() == AdminState.ENABLED;
        EndPointAction action = EndPointAction.fromString(ent.getAction());
        return new ThresholdConfig(tt, isEnabled, ent.getThresholdvalue(), ent.getActionexpirationtime(), action);
    }

    /**
     * Builds a new prepared statement on each call, with the given consistency level and the retry
     * setup from CassandraUtils. Callers then bind values in the order they call the with…Value
     * methods.
     */
    private PreparedCqlQuery<String, String> query(String cql, ConsistencyLevel cl) {
        return CassandraUtils.addRetryForStringCols(keyspace.prepareQuery(THRESHOLDPOLICY_CF)
                .setConsistencyLevel(cl)).withCql(cql).asPreparedStatement();
    }
}
