// Stand-in replacing a Cassandra cluster: the Astyanax query and result objects of
// InMemoryKeyspace.
package com.hp.util.persistence.cassandra;

import com.google.common.util.concurrent.ListenableFuture;
import com.netflix.astyanax.ExceptionCallback;
import com.netflix.astyanax.RowCallback;
import com.netflix.astyanax.Serializer;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.OperationResultImpl;
import com.netflix.astyanax.model.AbstractColumnImpl;
import com.netflix.astyanax.model.AbstractColumnList;
import com.netflix.astyanax.model.ByteBufferRange;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ColumnSlice;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.AllRowsQuery;
import com.netflix.astyanax.query.CheckpointManager;
import com.netflix.astyanax.query.ColumnFamilyQuery;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.query.IndexQuery;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.query.RowQuery;
import com.netflix.astyanax.query.RowSliceQuery;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.BooleanSerializer;
import com.netflix.astyanax.serializers.IntegerSerializer;
import com.netflix.astyanax.serializers.LongSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Query and result objects of {@link InMemoryKeyspace}; consistency levels and retry policies are
 * accepted and have no effect on one in-memory node.
 */
final class InMemoryQueries {

    private InMemoryQueries() {
    }

    /**
     * Each method in this file that calls this throws UnsupportedOperationException, where
     * Astyanax carries out the operation against the cluster. These include asynchronous
     * execution, key, range and index queries, column slices, and column timestamps and TTLs.
     */
    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not used by the application");
    }

    /** A result row: its key is the first primary key value, its columns the given cells. */
    static <K, C> Row<K, C> row(ColumnFamily<K, C> cf, ByteBuffer key, Map<String, ByteBuffer> cells) {
        List<Column<C>> columns = new ArrayList<>();
        cells.forEach((name, value) -> {
            ByteBuffer rawName = ByteBuffer.wrap(name.getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();
            columns.add(new Cell<>(cf.getColumnSerializer().fromByteBuffer(rawName.duplicate()), rawName, value));
        });
        return new ResultRow<>(cf.getKeySerializer(), key, new Cells<>(columns));
    }

    private static <R> OperationResult<R> result(R result) {
        // The result names no host and reports zero latency, unlike Astyanax, which gives the host
        // that served the operation and the time it took.
        return new OperationResultImpl<>(null, result, 0);
    }

    /** Query on a column family: CQL statements and the all-rows scan. */
    static final class CfQuery<K, C> implements ColumnFamilyQuery<K, C> {
        private final InMemoryKeyspace keyspace;
        private final ColumnFamily<K, C> cf;

        CfQuery(InMemoryKeyspace keyspace, ColumnFamily<K, C> cf) {
            this.keyspace = keyspace;
            this.cf = cf;
        }

        @Override public ColumnFamilyQuery<K, C> setConsistencyLevel(ConsistencyLevel level) { return this; }
        @Override public ColumnFamilyQuery<K, C> withRetryPolicy(RetryPolicy retry) { return this; }
        @Override public CqlQuery<K, C> withCql(String cql) { return new Cql<>(keyspace, cf, cql); }
        @Override public AllRowsQuery<K, C> getAllRows() { return new AllRows<>(keyspace, cf); }

        @Override public ColumnFamilyQuery<K, C> pinToHost(Host host) { throw unsupported(); }
        @Override public RowQuery<K, C> getKey(K key) { throw unsupported(); }
        @Override public RowQuery<K, C> getRow(K key) { throw unsupported(); }
        @Override public RowSliceQuery<K, C> getKeyRange(K start, K end, String startToken, String endToken, int count) { throw unsupported(); }
        @Override public RowSliceQuery<K, C> getRowRange(K start, K end, String startToken, String endToken, int count) { throw unsupported(); }
        @SuppressWarnings("unchecked") @Override public RowSliceQuery<K, C> getKeySlice(K... keys) { throw unsupported(); }
        @SuppressWarnings("unchecked") @Override public RowSliceQuery<K, C> getRowSlice(K... keys) { throw unsupported(); }
        @Override public RowSliceQuery<K, C> getKeySlice(Collection<K> keys) { throw unsupported(); }
        @Override public RowSliceQuery<K, C> getRowSlice(Collection<K> keys) { throw unsupported(); }
        @Override public RowSliceQuery<K, C> getKeySlice(Iterable<K> keys) { throw unsupported(); }
        @Override public RowSliceQuery<K, C> getRowSlice(Iterable<K> keys) { throw unsupported(); }
        @Override public IndexQuery<K, C> searchWithIndex() { throw unsupported(); }
        @Override public ColumnFamilyQuery<K, C> withCaching(boolean caching) { throw unsupported(); }
    }

    /**
     * A CQL statement; as a prepared statement it collects positional values, each
     * {@link #asPreparedStatement()} starting with none.
     */
    static final class Cql<K, C> implements CqlQuery<K, C>, PreparedCqlQuery<K, C> {
        private final InMemoryKeyspace keyspace;
        private final ColumnFamily<K, C> cf;
        private final String cql;
        private final List<ByteBuffer> values = new ArrayList<>();

        Cql(InMemoryKeyspace keyspace, ColumnFamily<K, C> cf, String cql) {
            this.keyspace = keyspace;
            this.cf = cf;
            this.cql = cql;
        }

        @Override
        public OperationResult<CqlResult<K, C>> execute() throws ConnectionException {
            return result(new ResultRows<>(keyspace.execute(cf, cql, values)));
        }

        @Override public PreparedCqlQuery<K, C> asPreparedStatement() { return new Cql<>(keyspace, cf, cql); }
        @Override public PreparedCqlQuery<K, C> withValue(ByteBuffer value) { values.add(value); return this; }
        @Override public PreparedCqlQuery<K, C> withStringValue(String value) { return withValue(StringSerializer.get().toByteBuffer(value)); }
        @Override public PreparedCqlQuery<K, C> withIntegerValue(Integer value) { return withValue(IntegerSerializer.get().toByteBuffer(value)); }
        @Override public PreparedCqlQuery<K, C> withBooleanValue(Boolean value) { return withValue(BooleanSerializer.get().toByteBuffer(value)); }
        @Override public PreparedCqlQuery<K, C> withLongValue(Long value) { return withValue(LongSerializer.get().toByteBuffer(value)); }

        @Override public ListenableFuture<OperationResult<CqlResult<K, C>>> executeAsync() { throw unsupported(); }
        @Override public CqlQuery<K, C> useCompression() { throw unsupported(); }
        @Override public <V> PreparedCqlQuery<K, C> withByteBufferValue(V value, Serializer<V> serializer) { throw unsupported(); }
        @Override public PreparedCqlQuery<K, C> withValues(List<ByteBuffer> list) { throw unsupported(); }
        @Override public PreparedCqlQuery<K, C> withDoubleValue(Double value) { throw unsupported(); }
        @Override public PreparedCqlQuery<K, C> withFloatValue(Float value) { throw unsupported(); }
        @Override public PreparedCqlQuery<K, C> withShortValue(Short value) { throw unsupported(); }
        @Override public PreparedCqlQuery<K, C> withUUIDValue(UUID value) { throw unsupported(); }
    }

    /** The Thrift all-rows scan; every row comes in one result, so the page size is not used. */
    static final class AllRows<K, C> implements AllRowsQuery<K, C> {
        private final InMemoryKeyspace keyspace;
        private final ColumnFamily<K, C> cf;

        AllRows(InMemoryKeyspace keyspace, ColumnFamily<K, C> cf) {
            this.keyspace = keyspace;
            this.cf = cf;
        }

        @Override
        public OperationResult<Rows<K, C>> execute() throws ConnectionException {
            return result(new ResultRows<>(keyspace.scan(cf)));
        }

        @Override public AllRowsQuery<K, C> setRowLimit(int rowLimit) { return this; }
        /**
         * The callback is neither stored nor ever called, whereas Astyanax passes to it the
         * exceptions raised while the scan runs.
         */
        @Override public AllRowsQuery<K, C> setExceptionCallback(ExceptionCallback callback) { return this; }

        @Override public ListenableFuture<OperationResult<Rows<K, C>>> executeAsync() { throw unsupported(); }
        @Override public AllRowsQuery<K, C> setBlockSize(int blockSize) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> setCheckpointManager(CheckpointManager manager) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> setRepeatLastToken(boolean repeat) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> setIncludeEmptyRows(boolean include) { throw unsupported(); }
        @SuppressWarnings("unchecked") @Override public AllRowsQuery<K, C> withColumnSlice(C... columns) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> withColumnSlice(Collection<C> columns) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> withColumnSlice(ColumnSlice<C> columns) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> withColumnRange(C start, C end, boolean reversed, int count) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> withColumnRange(ByteBuffer start, ByteBuffer end, boolean reversed, int count) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> withColumnRange(ByteBufferRange range) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> setConcurrencyLevel(int level) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> setThreadCount(int count) { throw unsupported(); }
        @Override public void executeWithCallback(RowCallback<K, C> callback) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> forTokenRange(BigInteger start, BigInteger end) { throw unsupported(); }
        @Override public AllRowsQuery<K, C> forTokenRange(String start, String end) { throw unsupported(); }
    }

    /** The rows of a result; also the CQL result holding them. */
    static final class ResultRows<K, C> implements Rows<K, C>, CqlResult<K, C> {
        private final List<Row<K, C>> rows;

        ResultRows(List<Row<K, C>> rows) {
            this.rows = rows;
        }

        @Override public Rows<K, C> getRows() { return this; }
        @Override public boolean hasRows() { return !rows.isEmpty(); }
        @Override public Row<K, C> getRowByIndex(int i) { return rows.get(i); }
        @Override public int size() { return rows.size(); }
        @Override public boolean isEmpty() { return rows.isEmpty(); }
        @Override public Iterator<Row<K, C>> iterator() { return rows.iterator(); }

        @Override public int getNumber() { throw unsupported(); }
        @Override public boolean hasNumber() { throw unsupported(); }
        @Override public Collection<K> getKeys() { throw unsupported(); }
        @Override public Row<K, C> getRow(K key) { throw unsupported(); }
    }

    static final class ResultRow<K, C> implements Row<K, C> {
        private final Serializer<K> keySerializer;
        private final ByteBuffer key;
        private final ColumnList<C> columns;

        ResultRow(Serializer<K> keySerializer, ByteBuffer key, ColumnList<C> columns) {
            this.keySerializer = keySerializer;
            this.key = key;
            this.columns = columns;
        }

        @Override public K getKey() { return keySerializer.fromByteBuffer(key.duplicate()); }
        @Override public ByteBuffer getRawKey() { return key.duplicate(); }
        @Override public ColumnList<C> getColumns() { return columns; }
    }

    /** The written columns of a row; typed reads of absent columns give the caller's default. */
    static final class Cells<C> extends AbstractColumnList<C> {
        private final List<Column<C>> columns;

        Cells(List<Column<C>> columns) {
            this.columns = columns;
        }

        @Override
        public Column<C> getColumnByName(C name) {
            return columns.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
        }

        @Override public Iterator<Column<C>> iterator() { return columns.iterator(); }
        @Override public boolean isEmpty() { return columns.isEmpty(); }
        @Override public int size() { return columns.size(); }

        @Override public Column<C> getColumnByIndex(int i) { throw unsupported(); }
        @Override public boolean isSuperColumn() { throw unsupported(); }

        @Override public Collection<C> getColumnNames() { throw unsupported(); }
        @Override public <C2> Column<C2> getSuperColumn(C name, Serializer<C2> serializer) { throw unsupported(); }
        @Override public <C2> Column<C2> getSuperColumn(int i, Serializer<C2> serializer) { throw unsupported(); }
    }

    /** One column: its name and value bytes, decoded by the serializer the reader gives. */
    static final class Cell<C> extends AbstractColumnImpl<C> {
        private final ByteBuffer rawName;
        private final ByteBuffer value;

        Cell(C name, ByteBuffer rawName, ByteBuffer value) {
            super(name);
            this.rawName = rawName;
            this.value = value;
        }

        @Override public <V> V getValue(Serializer<V> serializer) { return serializer.fromByteBuffer(value.duplicate()); }
        @Override public boolean hasValue() { return true; }
        @Override public ByteBuffer getRawName() { return rawName.duplicate(); }

        @Override public long getTimestamp() { throw unsupported(); }
        @Override public int getTtl() { throw unsupported(); }
    }
}
