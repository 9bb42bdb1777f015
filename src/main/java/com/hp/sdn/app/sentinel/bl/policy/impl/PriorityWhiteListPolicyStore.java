/*
 * Stores priority white-list policy entries in Cassandra through Astyanax CQL queries, in one main
 * table keyed by entry id and three lookup tables that hold a full copy of each entry. The lookup
 * tables are keyed by VLAN group id, schedule id or priority white-list id, each followed by the
 * entry id. The constructor creates any missing table and rebuilds existing lookup tables through
 * migrateTable; when any lookup table was rebuilt, it refills them by calling update on every
 * entry read from the main table. Each write statement gets its CQL text from the TableType key
 * layout, and its values must be bound in the column order that text produces. Every row read,
 * from any table, becomes an entry through toPWLPolicyEntry, and connection failures are logged
 * and rethrown unchecked.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyStore;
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
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.SetSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cassandra.db.marshal.UTF8Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PolicyStore for PriorityWhiteListPolicy. An instance holds the keyspace and the
 * migration flag set while it is being constructed.
 */
public class PriorityWhiteListPolicyStore implements PolicyStore<PriorityWhiteListPolicy> {

    private static final Logger logger = LoggerFactory.getLogger(PriorityWhiteListPolicyStore.class.getName());

    private final Keyspace keyspace;

    /**
     * Handle passed to every prepareQuery call. The CQL text given to withCql names the table that
     * each statement actually reads or writes, so this one object serves all four tables.
     */
    private ColumnFamily<String,String> PWLPOLICY_CF =
            ColumnFamily.newColumnFamily("prioritywhitelistpolicy", StringSerializer.get(), StringSerializer.get());

    /**
     * Main table, keyed by id alone. The three tables below repeat all of its columns but lead
     * their primary key with a lookup id, so entries can be read by that id without scanning the
     * main table.
     */
    public static final String PWLPOLICY_TABLE = "prioritywhitelistpolicy";
    public static final String PWLPOLICY_BY_VLANGRP_TABLE = "pwlbyvlangrpid";
    public static final String PWLPOLICY_BY_SCHEDULE_TABLE = "pwlbyscheduleid";
    public static final String PWLPOLICY_BY_PWLID_TABLE = "pwlbypwlid";

    /**
     * Reads and writes use quorum. Creating, dropping and recreating tables in the constructor and
     * migrateTable uses CL_ALL instead.
     */
    private final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
    /**
     * Matches at most one row, because id is the main table's whole primary key.
     */
    private static final String FINDBYID_STATEMENT =
            "SELECT * FROM " + PWLPOLICY_TABLE + " where id = ?;";
    private static final String FINDALL_STATEMENT =
            "SELECT * FROM " + PWLPOLICY_TABLE + ";";
    /**
     * Each lookup query restricts only the partition key, so it returns every entry that shares
     * that id, one row per entry id.
     */
    private static final String FIND_BY_VLANGRPID_STATEMENT =
            "SELECT * FROM " + PWLPOLICY_BY_VLANGRP_TABLE + " where vlangrpid = ?;";
    private static final String FIND_BY_SCHDID_STATEMENT =
            "SELECT * FROM " + PWLPOLICY_BY_SCHEDULE_TABLE + " where scheduleid = ?;";
    private static final String FIND_BY_PWLID_STATEMENT =
            "SELECT * FROM " + PWLPOLICY_BY_PWLID_TABLE + " where prioritywhitelistid = ?;";
    /**
     * Followed directly by the table name in migrateTable.
     */
    private static final String DROP_COLUMNFAMILIY = "DROP COLUMNFAMILY ";
    /**
     * Set by migrateTable when it rebuilds a lookup table. It is read once, in the constructor, to
     * decide whether main-table rows must be copied into the rebuilt tables.
     */
    private AtomicBoolean isTableMigrated = new AtomicBoolean(false);

    /**
     * Primary-key layout of each table. Declaration order matters: getUpdateQuery iterates a
     * TreeSet of these constants, which sorts them by ordinal, so this order fixes the order of
     * its SET columns.
     */
    private enum TableType {
        PWL_DEFAULT("id"),
        /**
         * split keeps the space after each comma, so ' id' supplies the space that follows 'and'
         * when WHERE clauses are joined.
         */
        PWL_BY_VLANGRP("vlangrpid, id"),
        PWL_BY_SCHEDULE("scheduleid, id"),
        PWL_BY_PWLID("prioritywhitelistid, id");

        private String primaryKey = "id";

        private TableType(String key) {
            primaryKey = key;
        }

        public String getPrimaryKey() {
            return primaryKey;
        }

        /**
         * Returns the leading column of a composite key, for example 'vlangrpid' from 'vlangrpid,
         * id'. For PWL_DEFAULT's single 'id' it returns '', which getUpdateQuery treats as no
         * lookup column.
         */
        public String getByColumnName() {
            String[] pkcols = primaryKey.split(",");
            if(pkcols.length > 1) {
                return pkcols[0];
            }
            return "";
        }
    }

    /**
     * Lookup tables are handled before the main table, so isTableMigrated is settled by the time
     * the main-table branch reads it. this.keyspace is assigned first because findAll and update,
     * which are called here, use the field.
     */
    public PriorityWhiteListPolicyStore(Keyspace keyspace) {
        this.keyspace = keyspace;
        try {
            if (!CassandraUtils.columnFamilyExists(keyspace, PWLPOLICY_BY_VLANGRP_TABLE)) {
                logger.info("Initializing {} table", PWLPOLICY_BY_VLANGRP_TABLE);
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                        .withCql(getCreateTableQuery(TableType.PWL_BY_VLANGRP, PWLPOLICY_BY_VLANGRP_TABLE))
                        .execute();
            } else {
                // The 'id' argument is the column name that migrateTable passes to
                // CassandraUtils.columnExists. When that check succeeds, the table is dropped and
                // recreated with the current key layout.
                migrateTable(keyspace, PWLPOLICY_BY_VLANGRP_TABLE, TableType.PWL_BY_VLANGRP, "id");
            }
            if (!CassandraUtils.columnFamilyExists(keyspace, PWLPOLICY_BY_SCHEDULE_TABLE)) {
                logger.info("Initializing {} table", PWLPOLICY_BY_SCHEDULE_TABLE);
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                        .withCql(getCreateTableQuery(TableType.PWL_BY_SCHEDULE, PWLPOLICY_BY_SCHEDULE_TABLE))
                        .execute();
            } else {
                migrateTable(keyspace, PWLPOLICY_BY_SCHEDULE_TABLE, TableType.PWL_BY_SCHEDULE, "id");
            }
            if (!CassandraUtils.columnFamilyExists(keyspace, PWLPOLICY_BY_PWLID_TABLE)) {
                logger.info("Initializing {} table", PWLPOLICY_BY_PWLID_TABLE);
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                        .withCql(getCreateTableQuery(TableType.PWL_BY_PWLID, PWLPOLICY_BY_PWLID_TABLE))
                        .execute();
            } else {
                migrateTable(keyspace, PWLPOLICY_BY_PWLID_TABLE, TableType.PWL_BY_PWLID, "id");
            }
            // When the main table has to be created it has no rows to copy, so the migration flag
            // is not consulted.
            if (!CassandraUtils.columnFamilyExists(keyspace, PWLPOLICY_TABLE)) {
                logger.info("Initializing {} table", PWLPOLICY_TABLE);
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                        .withCql(getCreateTableQuery(TableType.PWL_DEFAULT, PWLPOLICY_TABLE))
                        .execute();
            } else {
                logger.debug("Is migratable - {}", isTableMigrated.get());
                // A rebuilt lookup table starts empty. Rewriting every main-table entry through
                // update puts a copy back into each of the three lookup tables, and the main row
                // is rewritten from its own values.
                if(isTableMigrated.get()) {
                    logger.info("Migrating existing rows of {} table", PWLPOLICY_TABLE);
                    Iterable<PolicyEntry<PriorityWhiteListPolicy>> pwlPolicies = findAll();
                    for(PolicyEntry entry : pwlPolicies) {
                        PriorityWhiteListPolicyEntry pwlEntry = (PriorityWhiteListPolicyEntry) entry;
                        update(pwlEntry);
                    }
                }
            }
        } catch (ConnectionException e) {
            // Throwables.propagate always throws, wrapping the checked ConnectionException in a
            // RuntimeException, so any failed step aborts construction.
            Throwables.propagate(e);
        }
    }

    /**
     * All four tables share this column set and differ only in their primary key. For example,
     * PWL_BY_VLANGRP yields 'primary key (vlangrpid, id)', which makes vlangrpid the partition key
     * and id the clustering column.
     */
    private String getCreateTableQuery(TableType type, String tableName) {
        return new StringBuilder()
                .append("create table ")
                .append(tableName)
                .append(" (id text, name text, description text, type text, state text, ")
                .append("isdefault boolean,createtime bigint,")
                .append(" vlangrpid text, prioritywhitelistid text, ")
                .append("scheduleid text, pcp int, dscp int, downstreamswitches Set<text>,")
                .append(" primary key (")
                .append(type.getPrimaryKey())
                .append(")) ")
                .append(" with gc_grace_seconds = 0")
                .append(" and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}")
                .toString();
    }

    /**
     * Writes the entry to all four tables as CQL UPDATEs, which Cassandra applies as upserts, so
     * this both inserts new entries and changes existing ones. The statements run one at a time
     * and are not batched, so if the third one fails, the main and VLAN-group rows already hold
     * the new values. Returns true on every normal return.
     */
    public boolean update(PriorityWhiteListPolicyEntry policyEntry) {
        logger.debug("Migrating policy - {}", policyEntry.toString());

        // All four statements are prepared and bound before any of them runs, so a binding
        // failure, such as a null downstream switch set, writes nothing.
        PreparedCqlQuery<String,String> updateDefault = getUpdateStatment(TableType.PWL_DEFAULT, PWLPOLICY_TABLE, policyEntry);
        PreparedCqlQuery<String,String> updateByVlangrp = getUpdateStatment(TableType.PWL_BY_VLANGRP, PWLPOLICY_BY_VLANGRP_TABLE, policyEntry);
        PreparedCqlQuery<String,String> updateBySchedule = getUpdateStatment(TableType.PWL_BY_SCHEDULE, PWLPOLICY_BY_SCHEDULE_TABLE, policyEntry);
        PreparedCqlQuery<String,String> updateByPwlid = getUpdateStatment(TableType.PWL_BY_PWLID, PWLPOLICY_BY_PWLID_TABLE, policyEntry);

        try {
            updateDefault.execute();
            updateByVlangrp.execute();
            updateBySchedule.execute();
            updateByPwlid.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating {} table", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        return true;
    }

    /**
     * Returns null when no row matches. Otherwise it converts the first row, which is the only
     * one, since id is the main table's whole key.
     */
    public PolicyEntry<PriorityWhiteListPolicy> find(String entryId) {
        PreparedCqlQuery<String, String> statement = keyspace.prepareQuery(PWLPOLICY_CF)
                .setConsistencyLevel(consistency)
                .withCql(FINDBYID_STATEMENT)
                .asPreparedStatement();

        statement.withStringValue(entryId);

        PolicyEntry<PriorityWhiteListPolicy> policy = null;

        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            Rows<String, String> rows = result.getResult().getRows();
            if(!rows.isEmpty()) {
                Row<String, String> row = rows.getRowByIndex(0);
                ColumnList<String> columns = row.getColumns();
                policy = toPWLPolicyEntry(columns);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting {} entry", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        return policy;
    }

    /**
     * The entry is read first because its lookup-table rows can only be addressed through the
     * lookup ids stored on it; an empty id has no lookup row. Lookup rows are removed before the
     * main row, so if a lookup delete fails the main row is still there and a repeat call finds the
     * entry again. When find returns null, only the main-table delete is issued.
     */
    public boolean delete(String entryId) {
        PriorityWhiteListPolicyEntry pwlPolicy = (PriorityWhiteListPolicyEntry) find(entryId);
        // Built before the lookup check with an empty lookup id, so getDeleteStatment binds only
        // entryId, to the single 'id = ?'.
        PreparedCqlQuery<String, String> deletedefult =
                getDeleteStatment(TableType.PWL_DEFAULT, PWLPOLICY_TABLE, entryId, "");
        try {
            if (null != pwlPolicy) {
                PreparedCqlQuery<String, String> deleteByVlangrp = null;
                PreparedCqlQuery<String, String> deleteBySchedule = null;
                PreparedCqlQuery<String, String> deleteByPwlid = null;
                // Each lookup delete needs both parts of that table's key: the lookup id stored on
                // the entry and the entry id.
                if (!Strings.isNullOrEmpty(pwlPolicy.getVlanGroupId())) {
                    deleteByVlangrp = getDeleteStatment(TableType.PWL_BY_VLANGRP, PWLPOLICY_BY_VLANGRP_TABLE,
                            pwlPolicy.entryId(), pwlPolicy.getVlanGroupId());
                }
                if (!Strings.isNullOrEmpty(pwlPolicy.getScheduleId())) {
                    deleteBySchedule = getDeleteStatment(TableType.PWL_BY_SCHEDULE, PWLPOLICY_BY_SCHEDULE_TABLE,
                            pwlPolicy.entryId(), pwlPolicy.getScheduleId());
                }
                if (!Strings.isNullOrEmpty(pwlPolicy.getPriorityWhiteListId())) {
                    deleteByPwlid = getDeleteStatment(TableType.PWL_BY_PWLID, PWLPOLICY_BY_PWLID_TABLE,
                            pwlPolicy.entryId(), pwlPolicy.getPriorityWhiteListId());
                }
                if(null != deleteByVlangrp) {
                    deleteByVlangrp.execute();
                }
                if(null != deleteBySchedule) {
                    deleteBySchedule.execute();
                }
                if(null != deleteByPwlid) {
                    deleteByPwlid.execute();
                }
            }
            // Runs last, whether or not find returned an entry. A CQL DELETE of an absent row does
            // not fail.
            deletedefult.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while deleting {} table entry", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        // Returns true whenever no exception escaped, including when nothing existed to delete.
        return true;
    }

    /**
     * Follows the same pattern as delete. It reads the entry to learn its lookup keys, sets the
     * state in each lookup table whose id is non-empty, then in the main table. The main-table
     * statement runs even when no entry was found.
     */
    public boolean setState(PolicyEntry.AdminState state, String entryId) {
        PriorityWhiteListPolicyEntry pwlPolicy = (PriorityWhiteListPolicyEntry) find(entryId);
        // Bound with entryId only, which fills the main table's single 'id = ?'.
        PreparedCqlQuery<String,String> setStateDefault =
                getSetStateStatment(TableType.PWL_DEFAULT, PWLPOLICY_TABLE, state, entryId, "");
        try {
            if (null != pwlPolicy) {
                PreparedCqlQuery<String, String> setStateByVlangrp = null;
                PreparedCqlQuery<String, String> setStateBySchedule = null;
                PreparedCqlQuery<String, String> setStateByPwlid = null;
                // Only the state column changes, so the lookup ids that find read still address
                // the same lookup rows.
                if (!Strings.isNullOrEmpty(pwlPolicy.getVlanGroupId())) {
                    setStateByVlangrp = getSetStateStatment(TableType.PWL_BY_VLANGRP, PWLPOLICY_BY_VLANGRP_TABLE,
                            state, pwlPolicy.entryId(), pwlPolicy.getVlanGroupId());
                }
                if (!Strings.isNullOrEmpty(pwlPolicy.getScheduleId())) {
                    setStateBySchedule = getSetStateStatment(TableType.PWL_BY_SCHEDULE, PWLPOLICY_BY_SCHEDULE_TABLE,
                            state, pwlPolicy.entryId(), pwlPolicy.getScheduleId());
                }
                if (!Strings.isNullOrEmpty(pwlPolicy.getPriorityWhiteListId())) {
                    setStateByPwlid = getSetStateStatment(TableType.PWL_BY_PWLID, PWLPOLICY_BY_PWLID_TABLE,
                            state, pwlPolicy.entryId(), pwlPolicy.getPriorityWhiteListId());
                }
                if(null != setStateByVlangrp) {
                    setStateByVlangrp.execute();
                }
                if(null != setStateBySchedule) {
                    setStateBySchedule.execute();
                }
                if(null != setStateByPwlid) {
                    setStateByPwlid.execute();
                }
            }
            // CQL UPDATE is an upsert, so when find returned null this writes a main-table row for
            // entryId that holds only the state column.
            setStateDefault.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating state of a {}", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        return true;
    }

    /**
     * Scans the whole main table and returns an empty list when it has no rows. The constructor
     * also uses this method to gather the entries it copies into rebuilt lookup tables.
     */
    public List<PolicyEntry<PriorityWhiteListPolicy>> findAll() {
        List<PolicyEntry<PriorityWhiteListPolicy>> policies =
                new ArrayList<PolicyEntry<PriorityWhiteListPolicy>>();

        // This is the only query passed through CassandraUtils.addRetryForStringCols before its
        // CQL is set.
        PreparedCqlQuery<String,String> statement =
                CassandraUtils.addRetryForStringCols(keyspace.prepareQuery(PWLPOLICY_CF)
                .setConsistencyLevel(consistency)).withCql(FINDALL_STATEMENT)
                .asPreparedStatement();
        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                // Every row must carry a state value, or toPWLPolicyEntry throws and the whole
                // scan ends.
                PolicyEntry<PriorityWhiteListPolicy> policy = toPWLPolicyEntry(columns);
                policies.add(policy);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting {} entries", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        return policies;
    }

    /**
     * Reads only the VLAN-group lookup table. Its rows repeat every column, so each converts to a
     * full entry without a second read of the main table. An id with no rows gives an empty list.
     */
    public List<PolicyEntry<PriorityWhiteListPolicy>> findByVlanGroup(String vlanGrpId) {
        List<PolicyEntry<PriorityWhiteListPolicy>> policies =
                new ArrayList<PolicyEntry<PriorityWhiteListPolicy>>();

        PreparedCqlQuery<String,String> statement =
                keyspace.prepareQuery(PWLPOLICY_CF)
                .setConsistencyLevel(consistency)
                .withCql(FIND_BY_VLANGRPID_STATEMENT)
                .asPreparedStatement()
                .withStringValue(vlanGrpId);
        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                PolicyEntry<PriorityWhiteListPolicy> policy = toPWLPolicyEntry(columns);
                policies.add(policy);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting {} entries", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        return policies;
    }

    /**
     * Same pattern as findByVlanGroup, against the schedule lookup table.
     */
    public List<PolicyEntry<PriorityWhiteListPolicy>> findBySchedule(String scheduleId) {
        List<PolicyEntry<PriorityWhiteListPolicy>> policies =
                new ArrayList<PolicyEntry<PriorityWhiteListPolicy>>();

        PreparedCqlQuery<String,String> statement =
                keyspace.prepareQuery(PWLPOLICY_CF)
                .setConsistencyLevel(consistency)
                .withCql(FIND_BY_SCHDID_STATEMENT)
                .asPreparedStatement()
                .withStringValue(scheduleId);
        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                PolicyEntry<PriorityWhiteListPolicy> policy = toPWLPolicyEntry(columns);
                policies.add(policy);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting {} entries by schedule id", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        return policies;
    }

    /**
     * Same pattern as findByVlanGroup, against the priority white-list id lookup table.
     */
    public List<PolicyEntry<PriorityWhiteListPolicy>> findByPWL(String pwlid) {
        List<PolicyEntry<PriorityWhiteListPolicy>> policies =
                new ArrayList<PolicyEntry<PriorityWhiteListPolicy>>();

        PreparedCqlQuery<String,String> statement =
                keyspace.prepareQuery(PWLPOLICY_CF)
                .setConsistencyLevel(consistency)
                .withCql(FIND_BY_PWLID_STATEMENT)
                .asPreparedStatement()
                .withStringValue(pwlid);
        try {
            OperationResult<CqlResult<String, String>> result = statement.execute();
            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();
                PolicyEntry<PriorityWhiteListPolicy> policy = toPWLPolicyEntry(columns);
                policies.add(policy);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting {} entries by schedule id", PWLPOLICY_TABLE, e.getCause());
            Throwables.propagate(e);
        }
        return policies;
    }

    /**
     * Builds the UPDATE text for one table. The SET list holds the fixed data columns, then the
     * lookup columns that are not part of this table's key; the key columns go in the WHERE
     * clause. For PWL_DEFAULT the tail is 'vlangrpid = ?, scheduleid = ?, prioritywhitelistid = ?
     * WHERE id = ?;'.
     */
    private static String getUpdateQuery(TableType type, String tableName) {
        StringBuilder UPDATE_STATEMENT =
                new StringBuilder(new StringBuilder()
                        .append("UPDATE ")
                        .append(tableName)
                        .append(" SET")
                        .append(" name = ?, description = ?, type = ?,")
                        .append(" state = ?, isdefault = ?, createtime = ?,")
                        .append(" pcp = ?, dscp = ?, downstreamswitches = ?,")
                        .toString());
        // TreeSet orders the enum constants by ordinal: DEFAULT, VLANGRP, SCHEDULE, PWLID.
        // Removing the target type leaves the constants whose lookup columns this table stores as
        // plain values.
        Set<TableType> tts = new TreeSet<TableType>(Arrays.asList(TableType.values()));
        tts.remove(type);
        Iterator<TableType> ttsItr = tts.iterator();
        while(ttsItr.hasNext()) {
            String columnName = ttsItr.next().getByColumnName();
            // The comma check only asks whether another constant follows, so a constant with no
            // column must never be the last one visited. PWL_DEFAULT, the only such constant,
            // sorts first.
            if(columnName != null && !columnName.equals("")) {
                UPDATE_STATEMENT.append(" ").append(columnName).append(" = ?");
                if(ttsItr.hasNext()) {
                    UPDATE_STATEMENT.append(",");
                }
            }
        }

        UPDATE_STATEMENT.append(" WHERE ");

        // Key columns become 'col = ?' joined by ' and' and closed with ';'. For PWL_BY_SCHEDULE,
        // 'scheduleid' and ' id' give 'scheduleid = ? and id = ?;'.
        String[] pkcols = type.getPrimaryKey().split(",");
        List<String> primaryKeyCols = Arrays.asList(pkcols);
        Iterator<String> pkColsItr = primaryKeyCols.iterator();
        while(pkColsItr.hasNext()) {
            UPDATE_STATEMENT.append(pkColsItr.next()).append(" = ?");
            if(pkColsItr.hasNext()) {
                UPDATE_STATEMENT.append(" and");
            } else {
                UPDATE_STATEMENT.append(";");
            }
        }
        logger.debug("The update query formed is - {}", UPDATE_STATEMENT);
        return UPDATE_STATEMENT.toString();
    }

    /**
     * Prints the schedule-table query: 'UPDATE pwlbyscheduleid SET name = ?, ...,
     * downstreamswitches = ?, vlangrpid = ?, prioritywhitelistid = ? WHERE scheduleid = ? and id =
     * ?;'.
     */
    public static void main(String[] args) {
        System.out.println(getUpdateQuery(TableType.PWL_BY_SCHEDULE, PWLPOLICY_BY_SCHEDULE_TABLE));
    }

    /**
     * Binds nine data values in the order of getUpdateQuery's fixed SET list, then four ids whose
     * order depends on type. A new TableType needs its own case in the switch, because an
     * unmatched type leaves the last four placeholders without values.
     */
    private PreparedCqlQuery<String,String> getUpdateStatment(TableType type, String tableName,
                                                                  PriorityWhiteListPolicyEntry policyEntry) {
        PreparedCqlQuery<String,String> stmt =
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(consistency)
                        .withCql(getUpdateQuery(type, tableName))
                        .asPreparedStatement();

        stmt.withStringValue(policyEntry.name());
        stmt.withStringValue(policyEntry.description());
        stmt.withStringValue(policyEntry.policyType());
        // state() must be non-null. Its name is the stored text that toPWLPolicyEntry later passes
        // back through AdminState.valueOf.
        stmt.withStringValue(policyEntry.state().name());
        stmt.withBooleanValue(policyEntry.isDefault());
        stmt.withLongValue(policyEntry.createdAt());
        stmt.withIntegerValue(policyEntry.getPcp());
        stmt.withIntegerValue(policyEntry.getDscp());

        // Switches are stored as a CQL set of text, one entry per address in toShortString form.
        // The set is serialized to bytes here for its single placeholder.
        SetSerializer<String> downStreamSwitchesSerializer = new SetSerializer(UTF8Type.instance);
        stmt.withValue(downStreamSwitchesSerializer.toByteBuffer(getDownStreamSwitchestoStore(policyEntry.getDownStreamSwitches())));

        // remaining values follow the column order built in getUpdateQuery: non-key lookup columns, then primary key
        switch (type) {
            // This table is keyed only by id, so all three lookup ids are plain SET values and
            // entryId fills 'id = ?'.
            case PWL_DEFAULT:
                stmt.withStringValue(policyEntry.getVlanGroupId());
                stmt.withStringValue(policyEntry.getScheduleId());
                stmt.withStringValue(policyEntry.getPriorityWhiteListId());
                stmt.withStringValue(policyEntry.entryId());
                break;
            // SET takes scheduleid and then prioritywhitelistid; WHERE takes vlangrpid and then
            // id.
            case PWL_BY_VLANGRP:
                stmt.withStringValue(policyEntry.getScheduleId());
                stmt.withStringValue(policyEntry.getPriorityWhiteListId());
                stmt.withStringValue(policyEntry.getVlanGroupId());
                stmt.withStringValue(policyEntry.entryId());
                break;
            // SET takes vlangrpid and then prioritywhitelistid; WHERE takes scheduleid and then
            // id.
            case PWL_BY_SCHEDULE:
                stmt.withStringValue(policyEntry.getVlanGroupId());
                stmt.withStringValue(policyEntry.getPriorityWhiteListId());
                stmt.withStringValue(policyEntry.getScheduleId());
                stmt.withStringValue(policyEntry.entryId());
                break;
            // Same value order as PWL_DEFAULT, but here the third value, the priority white-list
            // id, fills the WHERE clause's first key column rather than a SET column.
            case PWL_BY_PWLID:
                stmt.withStringValue(policyEntry.getVlanGroupId());
                stmt.withStringValue(policyEntry.getScheduleId());
                stmt.withStringValue(policyEntry.getPriorityWhiteListId());
                stmt.withStringValue(policyEntry.entryId());
                break;
        }

        return stmt;
    }

    /**
     * Converts each address with toShortString. A null set throws NullPointerException in the
     * loop, during binding and before any statement runs.
     */
    private Set<String> getDownStreamSwitchestoStore(Set<IpAddress> downStreamSwitches) {
        Set<String> dsSwitches = new HashSet<String>();
        for(IpAddress downStreamSwitch : downStreamSwitches) {
            dsSwitches.add(downStreamSwitch.toShortString());
        }
        return dsSwitches;
    }

    /**
     * Builds 'UPDATE table SET state = ? WHERE key = ?' and binds the state, then the lookup id
     * when it is non-empty, then the entry id. For a lookup type, byColumId must be non-empty, or
     * the statement has three placeholders and only two values.
     */
    private PreparedCqlQuery<String,String> getSetStateStatment(TableType type, String tableName, PolicyEntry.AdminState state, String id, String byColumId) {
        StringBuilder SETSTATE_STATEMENT =
                new StringBuilder("UPDATE ")
                        .append(tableName)
                        .append(" SET state = ?")
                        .append(" WHERE ");

        String[] pkcols = type.getPrimaryKey().split(",");
        List<String> primaryKeyCols = Arrays.asList(pkcols);
        Iterator<String> pkColsItr = primaryKeyCols.iterator();
        while(pkColsItr.hasNext()) {
            SETSTATE_STATEMENT.append(pkColsItr.next()).append(" = ?");
            if(pkColsItr.hasNext()) {
                SETSTATE_STATEMENT.append(" and");
            } else {
                SETSTATE_STATEMENT.append(";");
            }
        }

        PreparedCqlQuery<String,String> stmt =
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(consistency)
                        .withCql(SETSTATE_STATEMENT.toString())
                        .asPreparedStatement();

        stmt.withStringValue(state.name());

        if(byColumId != null && !byColumId.equals("")) {
            stmt.withStringValue(byColumId);
        }
        stmt.withStringValue(id);

        return stmt;
    }

    /**
     * Same key handling as getSetStateStatment, without a state value. For example, PWL_BY_PWLID
     * gives 'DELETE FROM pwlbypwlid WHERE prioritywhitelistid = ? and id = ?;', bound as byColumId
     * and then id.
     */
    private PreparedCqlQuery<String,String> getDeleteStatment(TableType type, String tableName, String id, String byColumId) {
        StringBuilder DELETE_STATEMENT =
                new StringBuilder("DELETE FROM ")
                .append(tableName).append(" WHERE ");

        String[] pkcols = type.getPrimaryKey().split(",");
        List<String> primaryKeyCols = Arrays.asList(pkcols);
        Iterator<String> pkColsItr = primaryKeyCols.iterator();
        while(pkColsItr.hasNext()) {
            DELETE_STATEMENT.append(pkColsItr.next()).append(" = ?");
            if(pkColsItr.hasNext()) {
                DELETE_STATEMENT.append(" and");
            } else {
                DELETE_STATEMENT.append(";");
            }
        }

        PreparedCqlQuery<String,String> stmt =
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(consistency)
                        .withCql(DELETE_STATEMENT.toString())
                        .asPreparedStatement();
        // Skipped for PWL_DEFAULT: its callers pass '' and its WHERE clause holds only 'id = ?'.
        if(byColumId != null && !byColumId.equals("")) {
            stmt.withStringValue(byColumId);
        }
        stmt.withStringValue(id);

        return stmt;
    }

    /**
     * Reverses getDownStreamSwitchestoStore, passing each stored string back through
     * IpAddress.valueOf. An empty stored set gives an empty result.
     */
    private Set<IpAddress> getDownStreamSwitchestoModel(Set<String> downStreamSwitches) {
        Set<IpAddress> dsSwitches = new HashSet<IpAddress>();
        for(String downStreamSwitch : downStreamSwitches) {
            dsSwitches.add(IpAddress.valueOf(downStreamSwitch));
        }
        return dsSwitches;
    }

    /**
     * Missing lookup ids come back as "" rather than null; delete and setState skip the lookup
     * tables of an empty id, since such rows have no key there. Missing pcp and dscp come back as
     * null and a missing switch set as empty. A row without state makes AdminState.valueOf throw
     * NullPointerException.
     */
    private PolicyEntry<PriorityWhiteListPolicy> toPWLPolicyEntry(ColumnList<String> columns) {
        String id = columns.getStringValue("id", null);
        String name = columns.getStringValue("name", null);
        String description = columns.getStringValue("description", null);
        String type = columns.getStringValue("type", null);
        String state = columns.getStringValue("state", null);
        // A missing isdefault reads as false and a missing createtime as 0.
        boolean isDefault = columns.getBooleanValue("isdefault", false);
        long createTime = columns.getLongValue("createtime", 0L);
        String vlangrpid = columns.getStringValue("vlangrpid", "");
        String scheduleid = columns.getStringValue("scheduleid", "");
        String prioritywhitelistid = columns.getStringValue("prioritywhitelistid", "");
        Integer pcp = columns.getIntegerValue("pcp", null);
        Integer dscp = columns.getIntegerValue("dscp", null);
        // The raw Set cast comes from the untyped SetSerializer, which decodes the stored UTF-8
        // set.
        Set<IpAddress> downStreamSwitches = getDownStreamSwitchestoModel(
                (Set) columns.getValue("downstreamswitches",
                        new SetSerializer(UTF8Type.instance),
                        new HashSet<String>())
        );

        // prioritywhitelistid is passed ahead of scheduleid, the reverse of the order they are
        // read above. This argument order must match the PriorityWhiteListPolicyEntry constructor.
        PriorityWhiteListPolicyEntry policy =
                new PriorityWhiteListPolicyEntry(
                        id, name, description, PolicyEntry.AdminState.valueOf(state),
                        type, isDefault, createTime, vlangrpid,
                        prioritywhitelistid, scheduleid, pcp, dscp,
                        downStreamSwitches);
        return policy;
    }

    /**
     * Uses its keyspace parameter, not the field. When CassandraUtils.columnExists reports
     * nonExistingPk in tableName, the table is dropped and created again from getCreateTableQuery,
     * which leaves it empty. isTableMigrated is then set so the constructor refills it. Otherwise
     * the table is left as it is and the flag keeps its value.
     */
    private void migrateTable(Keyspace keyspace, String tableName, TableType tableType, String nonExistingPk) {
        logger.info("Migrating existing PWL table - {}", tableName);
        try {
            if (CassandraUtils.columnExists(keyspace, tableName, nonExistingPk)) {
                // The drop must finish first, because a plain CREATE TABLE fails while a table of
                // that name still exists.
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                        .withCql(DROP_COLUMNFAMILIY + tableName)
                        .execute();
                keyspace.prepareQuery(PWLPOLICY_CF)
                        .setConsistencyLevel(ConsistencyLevel.CL_ALL)
                        .withCql(getCreateTableQuery(tableType, tableName))
                        .execute();
                // Set only after both the drop and the create succeed, and never cleared
                // afterwards.
                isTableMigrated.set(true);
            }
        } catch (ConnectionException e) {
            // Rethrown unchecked like the constructor's own failures, so the store does not go on
            // with a dropped table that was not created again.
            logger.error("Exception occured while migrating secondary tables of PWL policy");
            Throwables.propagate(e);
        }
    }
}
