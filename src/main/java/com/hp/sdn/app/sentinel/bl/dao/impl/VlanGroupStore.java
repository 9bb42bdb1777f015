/*
 * Persists VlanGroup entries in the Cassandra vlangrouptable table as the DataStore implementation
 * for VLAN groups. Each group is stored as an id, a name and its VLAN ids in one text value. add
 * and modify write it with the same INSERT, and reads turn the text back into a set of integers
 * through VlanGroup.getSetFromStringVlanId. The constructor creates the table when it is absent,
 * and query builds every statement as a prepared CQL query at QUORUM.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.model.DataStore;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlanGroupStore implements DataStore<VlanGroup> {
    private static final Logger log =
	               LoggerFactory.getLogger(VlanGroupStore.class.getName());
    
    private static final String TABLE_NAME = "vlangrouptable";
    
    /**
     * VLAN ids live in one text column, so any change rewrites the whole list.
     */
    private static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
            "id text PRIMARY KEY," +
            "name text," +
            "vlans text" +
            ")" , TABLE_NAME);
    
    /**
     * INSERT replaces an existing row with the same id, which is why add and modify can share this
     * statement.
     */
    private static final String UPSERT_STMT = String.format("INSERT INTO %s " +
            "(id,name,vlans)" +
            " VALUES (?, ?, ?)", TABLE_NAME);

    private static final String SELECT_ALL = String.format("SELECT * from %s", TABLE_NAME);

    private static final String SELECT_ONE = String.format("SELECT * from %s where id=?",
            TABLE_NAME);
    
    private static final String DELETE_ONE = String.format("DELETE from %s where id=?",
            TABLE_NAME);
    
    private final ConsistencyLevel CL = ConsistencyLevel.CL_QUORUM;
    
    private final Keyspace ks;
    
    public VlanGroupStore(final Keyspace ks) throws ConnectionException {
	this.ks = ks;
	createTable();	
    }
    
    private void createTable() throws ConnectionException{
	if (!CassandraUtils.columnFamilyExists(ks, TABLE_NAME)) {
            ks.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).
                        setConsistencyLevel(ConsistencyLevel.CL_ALL).
                        withCql(CREATE_TABLE).
                        execute();
	    
	    log.info("Table {} created", TABLE_NAME);
	}
    }
    
    /**
     * Every statement goes through the shared CQL3 composite column family at QUORUM, with no
     * explicit retry policy; callers bind the placeholders in order.
     */
    private PreparedCqlQuery<Composite, String> query(final String cql) {
	return ks.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).
		setConsistencyLevel(CL).
		withCql(cql).
		asPreparedStatement(); 
    }
    
    
    /**
     * Returns null only when the columns are null; absent values come back as null strings and are
     * passed on unchanged.
     */
    private VlanGroup fromCol(final ColumnList<String> cols) {
	if (null == cols) {
	    return null;
	}
	final String id = cols.getStringValue("id", null);
	final String name = cols.getStringValue("name", null);
	final String vlans = cols.getStringValue("vlans", null);
	final Set<Integer> vlanSet = VlanGroup.getSetFromStringVlanId(vlans);
    
	return new VlanGroup(id, name, vlanSet);
    }
    
    @Override
    public VlanGroup findById(final String id) throws ConnectionException {
        // Returns null when no row has the id; id is the primary key, so at most one row comes
        // back and the first one is used.
        PreparedCqlQuery<Composite, String> pq = query(SELECT_ONE);
	final CqlResult<Composite, String> qr = pq.withStringValue(id).
                                 execute().getResult();
	
        if (!qr.hasRows()) {
            return null;
        }            

	final ColumnList<String> col = qr.getRows().getRowByIndex(0).getColumns();
	return fromCol(col);
    }

    @Override
    public List<VlanGroup> getEntryList() throws ConnectionException {
	// Every row is converted, and rows whose columns are null are skipped.
	List<VlanGroup> vgs = new ArrayList<>();
	PreparedCqlQuery<Composite, String> getAll = query(SELECT_ALL);
        final CqlResult<Composite, String> qr = getAll.
                execute().
                getResult();
        for (Row<Composite, String>row : qr.getRows()) {
            ColumnList<String> cols = row.getColumns();
	    VlanGroup grp = fromCol(cols);
	    if (null != grp) {
		vgs.add(grp);
	    }
        }    
	return vgs;
    }

    @Override
    public void add(final VlanGroup entry) throws ConnectionException {
	// Binds uid, name and the VLAN text in the order of the id, name and vlans columns in
	// UPSERT_STMT; uid() supplies the row key.
	final PreparedCqlQuery<Composite, String> pq = query(UPSERT_STMT);
        pq.
                withStringValue(entry.uid()).
	        withStringValue(entry.getName()).
                withStringValue(entry.getVlanIdList()).
                execute();	
    }

    @Override
    public void delete(final String id) throws ConnectionException {	
	// Cassandra accepts a delete for an id that has no row, and nothing changes.
	final PreparedCqlQuery<Composite, String> pq = query(DELETE_ONE);
	pq.withStringValue(id).	  
	   execute(); 	
    }

    @Override
    public void modify(final VlanGroup entry) throws ConnectionException {
	// Same upsert as add, so modifying an id that does not exist creates it.
	final PreparedCqlQuery<Composite, String> pq = query(UPSERT_STMT);
        pq.
                withStringValue(entry.uid()).
	        withStringValue(entry.getName()).
                withStringValue(entry.getVlanIdList()).
                execute();	
    }

    @Override
    public VlanGroup findByName(String name) throws ConnectionException {
	return null;
    }

}
