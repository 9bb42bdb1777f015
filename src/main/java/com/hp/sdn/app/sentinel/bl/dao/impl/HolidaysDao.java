/*
 * Keeps holidays, each an id, a name and a date held as a long, in a Cassandra table keyed by id.
 * The constructor creates the table when it is missing. save, delete, findAll and findById then
 * each run one prepared CQL statement built by the query helper at quorum consistency. Every
 * connection failure is logged and rethrown as a CompletionException with reason PERSISTENCE. No
 * method declares it, so it is unchecked and callers must expect it rather than an empty or false
 * result.
 */
package com.hp.sdn.app.sentinel.bl.dao.impl;

import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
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

public class HolidaysDao {

    /**
     * Quorum consistency for all reads and writes; only table creation overrides it with CL_ALL.
     */
    private final ConsistencyLevel CL = ConsistencyLevel.CL_QUORUM;

	private static final Logger logger = LoggerFactory.getLogger(HolidaysDao.class.getName());
	private final ColumnFamily<String, String> HOLIDAYS_CF =
            ColumnFamily.newColumnFamily("holidays", StringSerializer.get(), StringSerializer.get());
	
	private final Keyspace keyspace;
	
	public static final String HOLIDAYS_TABLE = "holidays";
    /**
     * date is a bigint holding whatever getDateAsLong returns; the finders pass it back unchanged
     * to the HolidayInfo constructor.
     */
    private static final String CREATE_HOLIDAYS_TABLE =
			"create table " + HOLIDAYS_TABLE + " " +
            "(id text, name text, " +
            "date bigint, " +
            "primary key (id))  " +
            "with gc_grace_seconds = 0 " 
            + "and compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}";

    private static final String INSERT_STATEMENT =
            "INSERT INTO " + HOLIDAYS_TABLE + " " +
            "(id, name, date)" +
            " VALUES (?, ?, ?);";
    
    private static final String DELETE_STATEMENT = "DELETE FROM "+ HOLIDAYS_TABLE+ " WHERE id = ?;";

    private static final String FINDALL_STATEMENT =
			"SELECT * FROM " + HOLIDAYS_TABLE + ";";
	
	private static final String FINDBYID_STATEMENT =
			"SELECT * FROM " + HOLIDAYS_TABLE + " where id = ?;";

	/**
	 * Prefix for every CompletionException message; each caller appends the operation that failed.
	 */
	private static final String E_DB = "Persistence error ";


	
	public HolidaysDao(Keyspace keyspace) throws ConnectionException {
		this.keyspace = keyspace;
        if (!CassandraUtils.columnFamilyExists(keyspace, HOLIDAYS_TABLE)) {
            initTable();
        }
    }

    private void initTable() throws ConnectionException {
		logger.info("Initializing " + HOLIDAYS_TABLE + " table");
        query(CREATE_HOLIDAYS_TABLE, ConsistencyLevel.CL_ALL)
		        .execute();
	}

	/**
	 * INSERT in Cassandra is an upsert, so saving a holiday with an existing id replaces its name
	 * and date. Returns true on success; a failure shows up only as the exception.
	 */
	public boolean save(HolidayInfo holiday) {
        PreparedCqlQuery<String, String> stmt = query(INSERT_STATEMENT, CL);
        // Binding order must follow the column list in INSERT_STATEMENT: id, then name, then date.
        stmt.withStringValue(holiday.getId());
        stmt.withStringValue(holiday.getName());
        stmt.withLongValue(holiday.getDateAsLong());
        // A failed write becomes CompletionException with reason PERSISTENCE, as in delete and the
        // finders.
        try {
            stmt.execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while inserting holidays - {}", e.getCause());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, E_DB + "saving holiday entry");
        }
        return true;
	}

	/**
	 * Deleting an id that has no row is not an error in Cassandra, so this still returns true.
	 */
	public boolean delete(String id) {
        try {
            query(DELETE_STATEMENT, CL)
                    .withStringValue(id)
			        .execute();
        } catch (ConnectionException e) {
            logger.error("Exception occured while deleting holidays - {}", e.getCause());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, E_DB + " deleting entry");
        }
        return true;
	}

	/**
	 * Reads the whole table in one query; holidays come back in the order Cassandra returns rows,
	 * not sorted by date.
	 */
	public List<HolidayInfo> findAll() {
        String id = "", name = "";
        long date;
        List<HolidayInfo> holidays = new ArrayList<HolidayInfo>();
        PreparedCqlQuery<String, String> statement = query(FINDALL_STATEMENT, CL);

		OperationResult<CqlResult<String, String>> result;

        try {
            result = statement.execute();

            for (Row<String, String> row : result.getResult().getRows()) {
                ColumnList<String> columns = row.getColumns();

                id = columns.getStringValue("id", null);
                name = columns.getStringValue("name", null);
                // The Long read here is unboxed into a primitive long, so each row is expected to
                // carry a date value.
                date = columns.getLongValue("date", null);

                holidays.add(new HolidayInfo(id, name, date));
            }

        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting holidayInfo - {}", e.getCause());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, E_DB + "finding holiday entries");
        }

		return holidays;
	}

	/**
	 * Returns null when no row has this id; the id argument itself, not a stored column, goes into
	 * the result.
	 */
	public HolidayInfo findById(String id) {
		HolidayInfo holiday = null;
		String name = "";
		long date;
        PreparedCqlQuery<String, String> statement = query(FINDBYID_STATEMENT, CL);
		statement.withStringValue(id);
		OperationResult<CqlResult<String, String>> result;

        try {
            result = statement.execute();
            Rows<String, String> rows;
            rows = result.getResult().getRows();
            // id is the primary key, so at most one row can match and the first row is the one
            // used.
            if (!rows.isEmpty()) {
                Row<String, String> row = rows.getRowByIndex(0);
                ColumnList<String> columns = row.getColumns();

                name = columns.getStringValue("name", null);
                date = columns.getLongValue("date", null);

                holiday = new HolidayInfo(id,name,date);
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while extracting holidayInfo - {}", e.getCause());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, E_DB + "finding holiday entry");

        }

		return holiday;
	}

    /**
     * Builds every statement in this class, including the CREATE TABLE, against the holidays
     * column family. Callers then bind parameters in placeholder order before executing.
     */
    private PreparedCqlQuery<String,String> query(String cql, ConsistencyLevel cl) {
        return this.keyspace.prepareQuery(HOLIDAYS_CF)
                .setConsistencyLevel(cl)
                .withCql(cql)
                .asPreparedStatement();
    }

}
