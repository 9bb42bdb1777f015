/*
 * Persists DNS inspection policies in a Cassandra CQL table through the Astyanax client and maps
 * rows back into InspectionPolicyEntry objects. The constructor creates the table and writes a
 * default policy only when the column family is absent, both at ALL consistency. Every later read
 * and write runs at QUORUM. Each operation builds a fresh prepared statement via query, binds
 * values by position in the order of its CQL string, and executes it. Connection failures are
 * logged and rethrown unchecked through Throwables.propagate, so a method that returns a boolean
 * returns true whenever it returns at all.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.bl.api.policy.DnsInspectionPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.InspectionPolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyStore;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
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

public class InspectionPolicyStore implements PolicyStore<DnsInspectionPolicy> {
     
    private static final Logger logger = LoggerFactory.getLogger(InspectionPolicyStore.class.getName());
     
    private final Keyspace keyspace;
    
    //Column Family definitions
    private ColumnFamily<String, String> INSPECTIONPOLICY_CF =
            ColumnFamily.newColumnFamily("inspectionpolicy",
                    StringSerializer.get(),
                    StringSerializer.get());
    
    
    public static final String INSPECTIONPOLICY_TABLE = "inspectionpolicy";
    
    /**
     * The column order here does not decide bind order; that follows UPDATE_STATEMENT.
     * gc_grace_seconds = 0 lets Cassandra purge deletion tombstones at the next compaction instead
     * of keeping them for a grace period.
     */
    private static final String CREATE_INSPECTIONPOLICY_TABLE = 
            "create table "+INSPECTIONPOLICY_TABLE+" (" +
             "id text, " +
             "name text, " +
             "description text, " +
             "type text, " +
             "state text, " +
             "isdefault boolean," +
             "createtime bigint, " +
             "updatetime bigint, "+
             "vlangrpid text," +
             "blacklistid text, " +
             "greylistid text, " +
             "repdvfilterid text, " +
             "whitelistid text, " +
             "scheduleid text, " +
             "action text, "+
             "primary key (id)" +
             ") " +
             " with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";
        
            
    /**
     * CQL UPDATE is an upsert, so this one statement both inserts new policies and overwrites
     * existing ones. The fourteen SET placeholders come first and the id is bound last.
     */
    private static final String UPDATE_STATEMENT="UPDATE "+INSPECTIONPOLICY_TABLE+" SET name = ?, description = ?, " +
            "type = ?, state = ?, isdefault = ?, createtime = ?, updatetime = ?, vlangrpid = ?, " +
            "blacklistid = ?, greylistid = ?, repdvfilterid = ?, whitelistid = ?, scheduleid = ?, action = ? WHERE id = ?;";
    
    /**
     * Touches only state and updatetime; every other column keeps its stored value.
     */
    private static final String SETSTATE_STATEMENT="UPDATE "+INSPECTIONPOLICY_TABLE+" SET state = ?, updatetime = ? WHERE id = ?;";

    private static final String DELETE_STATEMENT="DELETE FROM "+INSPECTIONPOLICY_TABLE+" WHERE id = ?;";
    
    private static final String FINDALL_STATEMENT="SELECT * FROM "+INSPECTIONPOLICY_TABLE+";";
    
    private static final String FINDBYID_STATEMENT="SELECT * FROM "+INSPECTIONPOLICY_TABLE+" where id = ?;";
    
    /**
     * Default level for runtime reads and writes; only table creation and default seeding use
     * CL_ALL.
     */
    private static final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
    
    public InspectionPolicyStore(Keyspace keyspace) {
        this.keyspace = keyspace;

        try {
            // Create and populate the table only if the CF does not exist yet
            if (!CassandraUtils.columnFamilyExists(keyspace, INSPECTIONPOLICY_TABLE)) {
                initTable();
                // Seeding runs only when the table is first created, so a deleted default is not
                // rewritten on restart; findAll still substitutes an unsaved default while the
                // table is empty.
                populateDefault();
            }
        } catch (ConnectionException e) {
            // Throwables.propagate always throws, so a failed existence check or creation makes
            // construction fail instead of leaving a store without its table.
            Throwables.propagate(e);
        }
    }
    
    private void initTable() throws ConnectionException {
        logger.info("Initializing {} table", INSPECTIONPOLICY_TABLE);
        keyspace.prepareQuery(INSPECTIONPOLICY_CF)
        .setConsistencyLevel(ConsistencyLevel.CL_ALL).withCql(CREATE_INSPECTIONPOLICY_TABLE)
        .execute();
    }

    private void populateDefault() {
        InspectionPolicyEntry def = InspectionPolicyEntry.defaultInspectionPolicy();
        // Makes the seeded row's updatetime equal its createtime.
        def.setUpdateTime(def.createdAt());
        logger.info("Populating default DNS Inspection policy:{}", def);
        
        update(def, ConsistencyLevel.CL_ALL);
    }
    
    public boolean update(InspectionPolicyEntry policyEntry) {
        return update(policyEntry, consistency);
    }

    private boolean update(InspectionPolicyEntry policyEntry, ConsistencyLevel cl) {
        // Values below must be appended in exactly the placeholder order of UPDATE_STATEMENT: name
        // through action, then the id for the WHERE clause. Swapping two lines writes values into
        // the wrong columns.
        PreparedCqlQuery<String, String> stmt = query(UPDATE_STATEMENT, cl);
        
        stmt.withStringValue(policyEntry.name());
        stmt.withStringValue(policyEntry.description());
        stmt.withStringValue(policyEntry.policyType());
        // The state is stored as its enum constant name, which polEntry reads back with
        // AdminState.valueOf.
        stmt.withStringValue(policyEntry.state().name());
        stmt.withBooleanValue(policyEntry.isDefault());
        stmt.withLongValue(policyEntry.createdAt());
        stmt.withLongValue(policyEntry.getUpdateTime());
        stmt.withStringValue(policyEntry.getVlanGroupId());
        stmt.withStringValue(policyEntry.getBlackListId());
        stmt.withStringValue(policyEntry.getGreyListId());
        stmt.withStringValue(policyEntry.getRepdvFilterId());
        stmt.withStringValue(policyEntry.getWhiteListId());
        stmt.withStringValue(policyEntry.getScheduleId());
        stmt.withStringValue(policyEntry.getActions());
        stmt.withStringValue(policyEntry.entryId());
        
        
        try {
            stmt.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating inspectionpolicy table", e.getCause());
            Throwables.propagate(e);
        }
        
        // Reached only when execute succeeded, since propagate always throws.
        return true;
    }
    @Override
    public boolean delete(String entryId) {
        try {
            // CQL DELETE by key does not check existence, so deleting an unknown id also completes
            // and returns true.
            query(DELETE_STATEMENT).withStringValue(entryId).execute();
        } catch (ConnectionException e) {            
            logger.error("Exception occured while deleting inspectionpolicy table entry", e.getCause());
            Throwables.propagate(e);
        }
        return true;
    }

    @Override
    public List<PolicyEntry<DnsInspectionPolicy>> findAll() {
        List<PolicyEntry<DnsInspectionPolicy>> policies = new ArrayList<>();
        PreparedCqlQuery<String, String> statement = query(FINDALL_STATEMENT);
       
        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            for (Row<String,String> row : result.getResult().getRows()) {
               final ColumnList<String> columns = row.getColumns();
               PolicyEntry<DnsInspectionPolicy> policy = polEntry(columns);
               policies.add(policy);
            }
            // An empty table yields one in-memory default policy that is not written back, so
            // callers always receive at least one entry. For example, after the default row is
            // deleted, findAll still returns a default entry.
            if (policies.isEmpty()) {
                InspectionPolicyEntry def = InspectionPolicyEntry.defaultInspectionPolicy();
                def.setUpdateTime(def.createdAt());
                policies.add(def);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting inspectionpolicy entries", e.getCause());
            Throwables.propagate(e);
        }

        return policies;
    }

    @Override
    public PolicyEntry<DnsInspectionPolicy> find(String entryId) {
        PreparedCqlQuery<String, String> statement = query(FINDBYID_STATEMENT);
        statement.withStringValue(entryId);        
        PolicyEntry<DnsInspectionPolicy> policy = null;

        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            Rows<String, String> rows = result.getResult().getRows();
            if(!rows.isEmpty()){
            Row<String,String> row = rows.getRowByIndex(0);
            final ColumnList<String> columns = row.getColumns();
             policy = polEntry(columns);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting inspectionpolicy entry", e.getCause());
            Throwables.propagate(e);
        }
        return policy;
    }

    @Override
    public boolean setState(PolicyEntry.AdminState state, String entryId) {
        PreparedCqlQuery<String, String> stmt = query(SETSTATE_STATEMENT);

        stmt.withStringValue(state.name());
        // updatetime is stored as the current time in epoch milliseconds.
        stmt.withLongValue(System.currentTimeMillis());
        stmt.withStringValue(entryId);
        
        try {
            stmt.execute();
        } catch (ConnectionException e) {            
            logger.error("Exception occured while updating state of a inspectionpolicy", e.getCause());
            Throwables.propagate(e);
        }
        return true;
    }

    private PreparedCqlQuery<String, String> query(String cqlQueryStr) {
        return query(cqlQueryStr, consistency);
    }

    /**
     * Builds a new prepared query on every call at the given consistency, passing it through
     * CassandraUtils.addRetryForStringCols before the CQL is attached. The caller then binds
     * values by position.
     */
    private PreparedCqlQuery<String, String> query(String cqlQueryStr, ConsistencyLevel cl) {

        return CassandraUtils.addRetryForStringCols(keyspace
                .prepareQuery(INSPECTIONPOLICY_CF)
                .setConsistencyLevel(cl))
                .withCql(cqlQueryStr)
                .asPreparedStatement();
    }

    
    /**
     * Turns one row into an InspectionPolicyEntry. Missing id, name, description, type and state
     * columns become null; missing list, filter, schedule and action columns become empty strings;
     * isdefault becomes false and both times become 0.
     */
    private PolicyEntry<DnsInspectionPolicy> polEntry(final ColumnList<String> columns) {

        String id = columns.getStringValue("id", null);
        String name = columns.getStringValue("name", null);
        String description = columns.getStringValue("description", null);
        String type = columns.getStringValue("type", null);
        String state = columns.getStringValue("state", null);
        boolean isDefault = columns.getBooleanValue("isdefault", false);        
        long createTime = columns.getLongValue("createtime", 0L);        
        long updateTime = columns.getLongValue("updatetime", 0L);
        String vlangrpid = columns.getStringValue("vlangrpid", "");
        String blacklistid = columns.getStringValue("blacklistid", "");
        String greylistid = columns.getStringValue("greylistid", "");
        String repdvfilterid= columns.getStringValue("repdvfilterid", "");
        String scheduleid = columns.getStringValue("scheduleid", "");
        String whitelistid = columns.getStringValue("whitelistid", "");
        String action = columns.getStringValue("action", "");

        // state must hold an AdminState constant name, because valueOf throws on null or unknown
        // text. The constructor takes state before type and whitelistid before scheduleid, unlike
        // the column order.
        InspectionPolicyEntry policy = new InspectionPolicyEntry(id, name, description, PolicyEntry.AdminState.valueOf(state), type, isDefault,
                createTime, vlangrpid, blacklistid, greylistid, repdvfilterid, whitelistid, scheduleid, action);
        
        // updatetime is not a constructor parameter, so it is set afterward.
        policy.setUpdateTime(updateTime);
        
        return policy;
    }
}
