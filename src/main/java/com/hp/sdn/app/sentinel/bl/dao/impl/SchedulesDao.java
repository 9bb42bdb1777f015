/*
 * Persists ScheduleInfo records in the Cassandra schedules table through Astyanax and rebuilds
 * them on read. The constructor creates the table when it is absent and seeds it with
 * ScheduleInfo.alwaysInstance(). save flattens a schedule into text and boolean columns bound to
 * one prepared INSERT. findAll, findAllViaThrift and findById gather each row's columns by name
 * with fromCol, and fromMap parses the dates, times and day set back into a ScheduleInfo. Rows
 * that cannot be rebuilt are logged and dropped, so a read returns fewer schedules instead of
 * failing.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.app.sentinel.utils.Strings;
import com.netflix.astyanax.ExceptionCallback;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.Serializer;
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
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code schedules} Table DAO
 */
public class SchedulesDao {
    private static final Logger LOG =
	               LoggerFactory.getLogger(SchedulesDao.class.getName());
    
    /**
     * Reads, writes and deletes run at QUORUM; only table creation and the seeded default use
     * CL_ALL.
     */
    private final ConsistencyLevel CL = ConsistencyLevel.CL_QUORUM;
    /**
     * fromMap reads sdate and edate back with this ISO yyyy-MM-dd parser, so save must write dates
     * in that form.
     */
    final DateTimeFormatter dtf = ISODateTimeFormat.date();
    final DateTimeFormatter dtft = ISODateTimeFormat.time();
    
    private static final String TABLE_NAME = "schedules";
    private static final String INDEX_NAME = TABLE_NAME+"_name";
    
    /**
     * Every column is plain text or boolean, so dates, times and the day set are stored as
     * strings. A gc_grace_seconds of 0 lets Cassandra purge deletion tombstones at the next
     * compaction instead of keeping them for a grace period.
     */
    private static final String CREATE_TABLE = String.format("CREATE TABLE %s (" +
            "id text PRIMARY KEY, name text, descr text, sdate text, " +
            "edate text, ftime text,  ttime text, " +
            "allday boolean,  noend boolean, holidays boolean, servertz boolean, " +
            "days text" +
            ")" +
            " with gc_grace_seconds = 0 and " +
            "compaction={'class': 'LeveledCompactionStrategy', " +
            "'sstable_size_in_mb': 160}", TABLE_NAME);
    
    /**
     * Lists the columns fromCol will read, each with the serializer that decodes it. id is not
     * listed because callers pass the row key separately. The map's size (11) is also the
     * threshold that fromMap checks.
     */
    private static final Map<String,  Serializer<?>> colDesc = new HashMap<>();

    static{
        colDesc.put("name", StringSerializer.get());
        colDesc.put("descr", StringSerializer.get());
        colDesc.put("sdate", StringSerializer.get());
        colDesc.put("edate", StringSerializer.get());
        colDesc.put("ftime", StringSerializer.get());
        colDesc.put("ttime", StringSerializer.get());
        colDesc.put("allday", BooleanSerializer.get());
        colDesc.put("noend", BooleanSerializer.get());
        colDesc.put("holidays", BooleanSerializer.get());
        colDesc.put("servertz", BooleanSerializer.get());
        colDesc.put("days", StringSerializer.get());
    }
    
    /**
     * The twelve placeholders are bound by position, so save must add its values in exactly this
     * column order.
     */
    private static final String UPSERT_STMT = String.format("INSERT INTO %s " +
            "(id,name,descr,sdate,edate,ftime,ttime,allday,noend,holidays,servertz,days)" +
            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", TABLE_NAME);

    private static final String SELECT_ALL = String.format("SELECT * from %s", TABLE_NAME);

    private static final String SELECT_ONE = String.format("SELECT * from %s where id=?",
            TABLE_NAME);
    
    private static final String DELETE_ONE = String.format("DELETE from %s where id=?",
            TABLE_NAME); 
    
    /**
     * Used only by the paged all-rows read in findAllViaThrift; each connection error is logged
     * with the table name before the paging is halted.
     */
    private final ExceptionCallback BREAK_ON_EXCEPTION = new ExceptionCallback() {

	@Override
	public boolean onException(final ConnectionException e) {
	    LOG.error("Error AllRowsQuery on table breaking iteration " + TABLE_NAME, e);
	    //Stop the iteration on error
	    return false;
	}
    };

    /**
     * Row keys and column names are both strings; the CQL queries and the thrift all-rows read
     * both go through this column family.
     */
    private final ColumnFamily<String, String> SCHED_CF =
            ColumnFamily.newColumnFamily(TABLE_NAME, StringSerializer.get(),
                                      StringSerializer.get());
    
    private final Keyspace ks;
   
    /**
     * Construction talks to the database and may create and seed the table, so a
     * ConnectionException here leaves the caller with no DAO.
     */
    public SchedulesDao(final Keyspace ks) throws ConnectionException{
	this.ks = ks;
	createTables();
    }
    
    /**
     * Creation and seeding happen together only when the table is missing, so the default schedule
     * is written once; if that row is deleted later, a restart does not bring it back.
     */
    private void createTables() throws ConnectionException{
	if (!CassandraUtils.columnFamilyExists(ks, TABLE_NAME)) {
            // DDL runs at CL_ALL through the shared CQL3 column family rather than through
            // SCHED_CF.
            ks.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).
                        setConsistencyLevel(ConsistencyLevel.CL_ALL).
                        withCql(CREATE_TABLE).
                        execute();
            populateDefaults(ScheduleInfo.alwaysInstance());
	    LOG.info("Table {} created Index {} created defaults populated", TABLE_NAME,
		    INDEX_NAME);
	}
    }
    
    private void populateDefaults(final ScheduleInfo spec)
	    throws ConnectionException {
       // Seeds at CL_ALL so every replica holds the default schedule as soon as the table exists.
       save(spec, ConsistencyLevel.CL_ALL);
    }
    
    /**
     * Inserts or overwrites: a Cassandra INSERT replaces any existing row with the same id.
     */
    public void save(ScheduleInfo spec) throws ConnectionException {
	save(spec, CL);
    }
    
    private void save(ScheduleInfo spec, ConsistencyLevel cl) 
	    throws ConnectionException {
	      
	// Each value is written through toString. Dates must match dtf to be read back, times must
	// start with hour:minute for parseTime, and the day set must be in the bracketed form that
	// daysOfWeekFromString expects.
	PreparedCqlQuery<String, String> pq = query(UPSERT_STMT, cl);
	pq.
                withStringValue(spec.getId()).
                withStringValue(spec.getName()).
                withStringValue(spec.getDescription()).
                withStringValue(spec.getStartDate().toString()).
                withStringValue(spec.getEndDate().toString()).
                withStringValue(spec.getFromTime().toString()).
                withStringValue(spec.getToTime().toString()).
                withBooleanValue(spec.allDay()).
                withBooleanValue(spec.noEndDate()).
                withBooleanValue(spec.onHolidays()).
                withBooleanValue(spec.useServerTimeZone()).
                withStringValue(spec.getDaysOfWeek().toString()).
                execute();
    }

    

    /**
     * Reads the whole table in one CQL query. Rows that fromCol or fromMap reject are left out, so
     * the list can be shorter than the table. When rows is null the list comes back empty, not
     * null.
     */
    public List<ScheduleInfo> findAll() throws ConnectionException {
        List<ScheduleInfo> schedInfoLst = new ArrayList<>();	    
        PreparedCqlQuery<String, String> pq = query(SELECT_ALL, CL);
        final CqlResult<String, String> qr = pq.
                execute().
                getResult();
        final Rows<String, String> rows = qr.getRows();
        if (rows == null) {
            LOG.error("DB Error AllRowsQuery returned empty rows for table {}", TABLE_NAME);
            return schedInfoLst;                
        }
        
        for (Row<String, String> row : rows) {
            ColumnList<String> cols = row.getColumns(); 
            // Here the key comes from the id column and defaults to empty; fromCol treats an empty
            // key as an invalid row and skips it.
            String key = cols.getStringValue("id", "");
            ScheduleInfo si = fromCol(cols, key);
            if (null != si) {
                schedInfoLst.add(si);
            }
        }
        return schedInfoLst;
    }

    
    /**
     * Alternative full scan through the thrift all-rows API, fetching 500 rows per page with the
     * retry policy. Unlike findAll, it takes the key from the row key rather than from an id
     * column.
     */
    public List<ScheduleInfo> findAllViaThrift() throws ConnectionException {
	    List<ScheduleInfo> scheds = new ArrayList<>();
	    final Rows<String, String> rows = ks
			        .prepareQuery(SCHED_CF)
			        .setConsistencyLevel(CL)
			        .withRetryPolicy(CassandraUtils.RETRY_POLICY)
			        .getAllRows()
			        .setRowLimit(500)
			        .setExceptionCallback(BREAK_ON_EXCEPTION)
			        .execute().getResult();
			if (rows == null) {
			    LOG.error("DB Error AllRowsQuery returned empty rows for table {}", TABLE_NAME);
			    return scheds;
			}
			
			for (Row<String, String> row : rows) {
			    final ColumnList<String> cols = row.getColumns();			    
			    final String	key = row.getKey();
			    final ScheduleInfo si = fromCol(cols, key);
			    if (null != si) {
				scheds.add(si);
			    }
			}
			return scheds;
    }

    /**
     * Returns null both when no row matches and when the matching row fails to convert. Only the
     * first row is used, and because id is the primary key it is the only one.
     */
    public ScheduleInfo findById(final String id) throws ConnectionException {
	  PreparedCqlQuery<String, String> pq = query(SELECT_ONE, CL);
	  final CqlResult<String, String> qr = pq.withStringValue(id)
		                                  .execute().getResult();
	
	  if (!qr.hasRows()) {
	      return null;
	  }
	  final ColumnList<String> col = qr.getRows().getRowByIndex(0).getColumns();
	  return fromCol(col, id);	
    }

    public void delete(final String id) throws ConnectionException {
	// id is validated before any query is built; deleting an id that has no row still issues the
	// DELETE.
	Check.hasText(id);
	  
	  PreparedCqlQuery<String, String> pq = query(DELETE_ONE, CL);
	  pq.withStringValue(id).	  
	  execute();	
    }
    
    /**
     * Shared builder for every statement on SCHED_CF. It adds the retry policy and the given
     * consistency, then returns a prepared statement whose placeholders the caller binds in order.
     */
    private PreparedCqlQuery<String, String> query(final String cql,
	                     final ConsistencyLevel cl) {
	return ks.prepareQuery(SCHED_CF)
	         .withRetryPolicy(CassandraUtils.RETRY_POLICY)
	         .setConsistencyLevel(cl)
	         .withCql(cql).asPreparedStatement();   
    }

    /**
     * Turns one row into a map from column name to value. Only columns listed in colDesc are kept,
     * each decoded with its own serializer. Null values are left out, so a missing or null column
     * is simply absent from the map.
     */
    private ScheduleInfo fromCol(final ColumnList<String> cols, String sched_id) {
	
	if (null == cols || Strings.isEmpty(sched_id)) {
	    LOG.debug("DB Error null columns or empty row key, RowKey:[{}]", sched_id);
	    return null;
	}
	final Map<String, Object> colVals = new HashMap<>();
	colVals.put("id", sched_id);
	for (final Column<String> col : cols) {
	    if (null == col) {
		LOG.error("DB Error NULL column received table [{}]", TABLE_NAME);
		continue;
	    }    
	    // Names are trimmed of whitespace before the lookup so that they match the colDesc keys.
	    String colName = Strings.trimAllWhitespace(col.getName());
	    if (colDesc.containsKey(colName)) {
		Object val = col.getValue(colDesc.get(colName));
		LOG.debug("Processed Column --> Name:[{}] value:[{}] ", colName, val);
		if (null != val) {
		    colVals.put(colName, val);	    
		}
	    }
	}
	return fromMap(colVals);
    }
    
    private ScheduleInfo fromMap(final Map<String, Object> args) {
	// args holds id plus every non-null known column, which is 12 entries for a full row. Below
	// 11, the size of colDesc, the row is rejected here. A value that is still missing after this
	// check fails later with an exception that is caught below.
	if (args.size() < colDesc.size()) {
	    LOG.error("DB Error missing columns in table [{}]", TABLE_NAME);
	    return null;
	}
	ScheduleInfo ret;
	try {
	    final String id = (String) args.get("id");
	    final String name = (String) args.get("name");
	    final String desc = (String) args.get("descr");
	    final String sdate = (String) args.get("sdate");
	    final String edate = (String) args.get("edate");
	    final String ftime = (String) args.get("ftime");
	    final String ttime = (String) args.get("ttime");
	    // Unboxing a missing Boolean throws NullPointerException, and the catch turns that into a
	    // null result.
	    final boolean ad = (Boolean) args.get("allday");
	    final boolean ne = (Boolean) args.get("noend");
	    final boolean hol = (Boolean) args.get("holidays");
	    final boolean stz = (Boolean) args.get("servertz");
	    final String days = (String) args.get("days");     
	    
	     ret = new ScheduleInfo(id, name, desc,
		            LocalDate.parse(sdate, dtf), LocalDate.parse(edate, dtf),
		       parseTime(ftime), parseTime(ttime), 
                       ad, ne,hol, stz,
		       daysOfWeekFromString(days));	    	    
	} catch (IllegalArgumentException | NullPointerException ex) {
	    // Unparsable dates or times and unknown day names surface as IllegalArgumentException,
	    // which includes NumberFormatException; either kind is logged and the row is dropped.
	    LOG.error("Error creating ScheduleInfo", ex);
	    ret = null;
	}
        return ret;	
    }
    
    /**
     * Splits on ':' and keeps only the hour and minute, so "10:30:00.000" becomes 10:30 and any
     * seconds are dropped.
     */
    private LocalTime parseTime(final String time) {
	final String[] parts = time.split("\\:");
	
	return new LocalTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }
    
    /**
     * Expects the EnumSet.toString() form "[A, B]". Stripping the brackets gives "A, B", and each
     * name is trimmed before valueOf. "[]" (no day selected) gives an empty set. An unknown name
     * throws IllegalArgumentException.
     */
    static private EnumSet<Days> daysOfWeekFromString(final String daysText) {
    	// Checked before substring, which needs at least the two bracket characters.
    	Check.hasText(daysText);
    	
    	int len = daysText.length();
    	//Strip the surrounding brackets and split on commas
    	String[] daysLst = daysText.substring(1, len-1).split("\\,");
    	EnumSet<Days> sd = EnumSet.noneOf(Days.class);
    	for (String s : daysLst) {
    	    if (!s.trim().isEmpty()) {
    	        sd.add(Days.valueOf(s.trim()));
    	    }
    	}
    	return sd;   
        }
}
