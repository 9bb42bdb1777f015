/*
 * Stores named custom lists and their domain entries in two CQL tables through Astyanax. The
 * constructor creates both tables and seeds a default whitelist only when neither table exists
 * yet. List metadata rows are keyed by id. Domain rows are keyed by the pair (id, domain_name) and
 * carry a boolean status, so callers pass domains as pairs of name and status. Every public method
 * is synchronized on the instance, so calls through one DAO run one at a time, and each one reads
 * or writes at quorum consistency.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.util.tuple.Pair;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomListDao {
    private static final Logger log = LoggerFactory.getLogger(CustomListDao.class);
    private static final String CUSTOM_LIST_TABLE = "CustomList";
    private static final String CUSTOM_LIST_DOMAINS_TABLE = "CustomListDomains";
    private static final String SELECT_FIELDS = "*";
    private final Keyspace ks;
    /**
     * The statements name their tables directly, so this handle serves only to prepare CQL queries
     * with string keys and columns.
     */
    private final ColumnFamily<String, String> CUSTOM_LIST_CF = ColumnFamily
	    .newColumnFamily("CustomListFamily", StringSerializer.get(), StringSerializer.get());
    private final ColumnFamily<String, String> CUSTOM_LIST_DOMAINS_CF = ColumnFamily
	    .newColumnFamily("CustomListDomainsFamily", StringSerializer.get(), StringSerializer.get());

    /**
     * gc_grace_seconds = 0 lets Cassandra drop the tombstones of deleted rows at the next
     * compaction instead of keeping them for a grace period.
     */
    private static final String CREATE_CUSTOM_LIST_TABLE = String
	    .format("create table %1$s (id text, list_name text, list_type text, description text, primary key(id))" +
		    " with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", CUSTOM_LIST_TABLE);
    /**
     * id is the partition key and domain_name the clustering column, so a delete by id alone
     * removes every domain of a list, while id plus domain_name targets one row.
     */
    private static final String CREATE_CUSTOM_LIST_DOMAINS_TABLE = String
	    .format("create table %1$s (id text, domain_name text, status boolean, primary key(id, domain_name))" +
		    " with gc_grace_seconds = 0 and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}", CUSTOM_LIST_DOMAINS_TABLE);

    /**
     * A CQL UPDATE writes the row whether or not it exists, so this one statement both adds a list
     * and overwrites its name, type and description.
     */
    private static final String ADD_CUSTOM_LIST = String
	    .format("update %1$s set list_name = ?, list_type = ?, description = ? WHERE id = ?", CUSTOM_LIST_TABLE);
    private static final String ADD_DOMAIN = String.format("update %1$s set status = ? WHERE id = ? and "
	    + "domain_name = ?", CUSTOM_LIST_DOMAINS_TABLE);
    private static final String SELECT_CUSTOM_LIST = String.format("select %1$s from %2$s allow filtering", SELECT_FIELDS, CUSTOM_LIST_TABLE);
    private static final String SELECT_CUSTOM_LIST_WHERE = String.format("select %1$s from %2$s where id = ? allow filtering", 
	    SELECT_FIELDS, CUSTOM_LIST_TABLE );
    private static final String SELECT_DOMAINS = String.format("select %1$s from %2$s where id = ? allow filtering", 
	    SELECT_FIELDS, CUSTOM_LIST_DOMAINS_TABLE );
    private static final String DELETE_DOMAINS = String.format("DELETE FROM %1$s WHERE id = ?", CUSTOM_LIST_DOMAINS_TABLE);
    private static final String DELETE_DOMAIN = String.format("DELETE from %1$s WHERE id = ? AND domain_name = ?", CUSTOM_LIST_DOMAINS_TABLE);
    private static final String DELETE_CUSTOM_LIST = String.format("DELETE FROM %1$s WHERE id = ?", CUSTOM_LIST_TABLE);
    private static final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;

    public CustomListDao(Keyspace ks) throws ConnectionException {
	this.ks = ks;
	// Both tables are created only when neither exists; if just one of them is present, nothing is
	// created or seeded here.
	if (!CassandraUtils.columnFamilyExists(ks, CUSTOM_LIST_TABLE)
		&& !CassandraUtils.columnFamilyExists(ks, CUSTOM_LIST_DOMAINS_TABLE)) {
	    initTable();
	    // Seeding runs only on this first-creation path, so the default whitelist is written once
	    // rather than on every start.
	    populateDefaults();
	}
    }

    private void initTable() throws ConnectionException {
	log.info("Initializing CustomList table");
	// Schema changes are issued at CL_ALL, and the CustomList table must exist before
	// populateDefaults writes to it.
	ks.prepareQuery(CUSTOM_LIST_CF)
		.setConsistencyLevel(ConsistencyLevel.CL_ALL)
		.withCql(CREATE_CUSTOM_LIST_TABLE)
		.execute();
	log.info("Initializing CustomListDomains table");
	ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF)
		.setConsistencyLevel(ConsistencyLevel.CL_ALL)
		.withCql(CREATE_CUSTOM_LIST_DOMAINS_TABLE)
		.execute();
    }
    
    private void populateDefaults() {
	try {
	    CustomListMetaData defwl = new CustomListMetaData("default-whitelist-id",
		    "default", CustomListMetaData.ListType.Whitelist, "Global default whitelist");
	    addCustomList(defwl);
	} catch (ConnectionException ex) {
	    log.error("Populating default lists failed", ex);
	    // Throwables.propagate wraps the checked ConnectionException in a RuntimeException and
	    // throws it, so a failed seed aborts the constructor.
	    Throwables.propagate(ex);
	}
    }

    public synchronized void addCustomList(CustomListMetaData customList) throws ConnectionException {
	CqlQuery<String, String> query = ks.prepareQuery(CUSTOM_LIST_CF).setConsistencyLevel(consistency)
		.withCql(ADD_CUSTOM_LIST);
	// Values bind by position in placeholder order: name, type and description, then id for the
	// WHERE clause.
	query.asPreparedStatement()
		.withStringValue(customList.getListName())
		.withStringValue(customList.getListType())
		.withStringValue(customList.getListDesc())
		.withStringValue(customList.getId())
		.execute();
    }

    public synchronized List<CustomListMetaData> getAllCustomLists() throws ConnectionException {
	OperationResult<CqlResult<String, String>> result = ks.prepareQuery(CUSTOM_LIST_CF)
		.setConsistencyLevel(consistency)
		.withCql(SELECT_CUSTOM_LIST)
		.asPreparedStatement()
		.execute();
	List<CustomListMetaData> list = new ArrayList<>();
	// Each row becomes one metadata object through lstmeta; an empty table gives an empty list.
	for (Row<String, String> row : result.getResult().getRows()) {
	    ColumnList<String> columns = row.getColumns();
	    list.add(lstmeta(columns));
	}
	return list;
    }

    public synchronized void deleteCustomList(String id) throws ConnectionException {
	// Domains are removed first and the list row second, so a failure between the two leaves a
	// list entry with no domains rather than domains with no list.
	deleteDomains(id);
	CqlQuery<String, String> query = ks.prepareQuery(CUSTOM_LIST_CF).setConsistencyLevel(consistency)
		.withCql(DELETE_CUSTOM_LIST);
	query.asPreparedStatement()
		.withStringValue(id)
		.execute();
    }

    /**
     * Removes every domain row in the id's partition. It returns true once the delete executes,
     * and any failure arrives as ConnectionException rather than false.
     */
    public synchronized boolean deleteDomains(String id) throws ConnectionException {
	CqlQuery<String, String> query;
	query = ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF).setConsistencyLevel(consistency)
		.withCql(DELETE_DOMAINS);
	query.asPreparedStatement()
		.withStringValue(id)
		.execute();
	return true;
    }
    
    public synchronized void deleteDomain(String id, String domainName) throws ConnectionException {
	CqlQuery<String, String> query;
	query = ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF).setConsistencyLevel(consistency)
		.withCql(DELETE_DOMAIN);
	query.asPreparedStatement()
		.withStringValue(id)
		.withStringValue(domainName)
		.execute();
    }
    
    /**
     * The status in each pair is ignored and only the domain name selects the row; each iteration
     * binds a fresh prepared statement from the same query.
     */
    public synchronized void deleteDomains(String id, List<Pair<String, Boolean>> domainList) throws ConnectionException {
	CqlQuery<String, String> query;
	query = ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF).setConsistencyLevel(consistency)
		.withCql(DELETE_DOMAIN);
	for (Pair<String, Boolean> domain : domainList) {
	    query.asPreparedStatement()
		    .withStringValue(id)
		    .withStringValue(domain.getFirst())
		    .execute();
	}
    }

    public synchronized void addDomains(String id, List<Pair<String, Boolean>> domainList)
	    throws ConnectionException {
	// Status is bound first because ADD_DOMAIN sets status before its WHERE clause on id and
	// domain_name; an existing pair is overwritten with the new status.
	CqlQuery<String, String> query = ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF).setConsistencyLevel(consistency)
		.withCql(ADD_DOMAIN);
	for (Pair<String, Boolean> domain : domainList) {
	    query.asPreparedStatement().withBooleanValue(domain.getSecond())
		    .withStringValue(id).withStringValue(domain.getFirst()).execute();
	}
    }

    /**
     * Replaces the whole domain set for the id: every row is deleted, then each pair is written.
     * An empty list leaves the list with no domains, and duplicate names collapse into one row
     * that keeps the last status.
     */
    public synchronized void updateDomains(String id, List<Pair<String, Boolean>> domainList)
	    throws ConnectionException {
	CqlQuery<String, String> deletequery = ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF)
		.setConsistencyLevel(consistency).withCql(DELETE_DOMAINS);
	deletequery.asPreparedStatement().withStringValue(id).execute();

	CqlQuery<String, String> addquery = ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF)
		.setConsistencyLevel(consistency).withCql(ADD_DOMAIN);
	for (Pair<String, Boolean> domain : domainList) {
	    addquery.asPreparedStatement().withBooleanValue(domain.getSecond())
		    .withStringValue(id).withStringValue(domain.getFirst()).execute();
	}
    }

    /**
     * Returns null when no row matches the id; otherwise the first row is read, and the
     * single-column primary key makes it the only one.
     */
    public synchronized CustomListMetaData getCustomListEntry(String id) throws ConnectionException {
	OperationResult<CqlResult<String, String>> result = ks.prepareQuery(CUSTOM_LIST_CF).setConsistencyLevel(consistency)
		.withCql(SELECT_CUSTOM_LIST_WHERE).asPreparedStatement().withStringValue(id).execute();
	CustomListMetaData entry = null;
	if (result.getResult().hasRows()) {
	    Row<String, String> row = result.getResult().getRows().getRowByIndex(0);
	    ColumnList<String> columns = row.getColumns();
	    entry = lstmeta(columns);
	}
	return entry;
    }

    public synchronized List<Pair<String, Boolean>> getDomains(String id) throws ConnectionException {
	OperationResult<CqlResult<String, String>> result = ks.prepareQuery(CUSTOM_LIST_DOMAINS_CF).setConsistencyLevel(consistency)
		.withCql(SELECT_DOMAINS).asPreparedStatement().withStringValue(id).execute();
	List<Pair<String, Boolean>> list = new ArrayList<>();
	for (Row<String, String> row : result.getResult().getRows()) {
	    ColumnList<String> columns = row.getColumns();
	    // A missing domain_name column comes back as null and a missing status as false.
	    list.add(Pair.valueOf(columns.getStringValue("domain_name", null), 
		    columns.getBooleanValue("status", false)));
	}
	return list;
    }
    
    /**
     * Filters getDomains by status and collects the names in a set, so duplicates collapse. For
     * example, pairs (a,true), (b,false), (a,true) with status true yield {a}. Null pairs are
     * skipped.
     */
    public synchronized Set<String> getDomainsByStatus(String id, boolean status) throws ConnectionException {
	Set<String> domains = new HashSet<>();
	List<Pair<String, Boolean>> alldomains = getDomains(id);
	
	for(Pair<String, Boolean> p : alldomains) {
	    if (null != p && p.getSecond() == status) {
		domains.add(p.getFirst());
	    } 
	}
	
	return domains;
    }

    /**
     * Builds metadata from one row. The stored list_type must equal a ListType constant name,
     * because Enum.valueOf throws IllegalArgumentException for any other text and
     * NullPointerException when the column is absent.
     */
    private CustomListMetaData lstmeta(ColumnList<String> columns) {
	String id = columns.getStringValue("id", null);
	String name = columns.getStringValue("list_name", null);
	String lsttyp = columns.getStringValue("list_type", null);
	String desc = columns.getStringValue("description", null);
	CustomListMetaData.ListType t = CustomListMetaData.ListType.valueOf(lsttyp);
	return new CustomListMetaData(id, name, t, desc);
    }

}
