// Stand-in replacing a Cassandra cluster: an in-memory Astyanax Keyspace that runs the CQL subset
// of the application's DAOs and the Thrift-style all-rows scan. Values are kept as the bytes the
// Astyanax serializers produce.
package com.hp.util.persistence.cassandra;

import com.netflix.astyanax.AstyanaxConfiguration;
import com.netflix.astyanax.ColumnMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.SerializerPackage;
import com.netflix.astyanax.connectionpool.ConnectionPool;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.TokenRange;
import com.netflix.astyanax.connectionpool.exceptions.BadRequestException;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.TransportException;
import com.netflix.astyanax.cql.CqlStatement;
import com.netflix.astyanax.ddl.KeyspaceDefinition;
import com.netflix.astyanax.ddl.SchemaChangeResult;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.partitioner.Partitioner;
import com.netflix.astyanax.query.ColumnFamilyQuery;
import com.netflix.astyanax.retry.RetryPolicy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.hp.util.persistence.cassandra.InMemoryQueries.unsupported;

/**
 * Keyspace held in memory: tables created, changed and read through CQL statements (CREATE,
 * ALTER ADD, DROP, TRUNCATE, INSERT, UPDATE, DELETE, SELECT * with equalities on the primary key
 * and ranges on numeric clustering columns), one statement at a time.
 */
public class InMemoryKeyspace implements Keyspace {

    /** A quoted string, a word, or any other single character. */
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\w+|\\S");

    private final Map<String, Table> tables = new HashMap<>();

    /** Verb of the statements that fail as on a lost connection, or null. */
    private String failing;

    /** Makes every statement of this verb (insert, update, ...) fail until called with null. */
    public synchronized void failStatements(String verb) {
        failing = verb;
    }

    /** The schema as Thrift describes it: {@code cf_defs.<table>.name} for each table. */
    @Override
    public synchronized Properties getKeyspaceProperties() {
        Properties props = new Properties();
        // Only the cf_defs.<table>.name entries are set in this stub, whereas Astyanax's Thrift
        // keyspace flattens the keyspace definition into these properties, including its strategy,
        // options and the other attributes of each column family.
        tables.keySet().forEach(t -> props.setProperty("cf_defs." + t + ".name", t));
        return props;
    }

    /** A table's regular (non primary key) columns: {@code column_metadata.<column>.name}. */
    @Override
    public synchronized Properties getColumnFamilyProperties(String table) {
        Properties props = new Properties();
        Table t = tables.get(table.toLowerCase(Locale.ROOT));
        if (t != null) {
            t.columns.keySet().stream().filter(c -> !t.key.contains(c))
                    .forEach(c -> props.setProperty("column_metadata." + c + ".name", c));
        }
        return props;
    }

    @Override
    public <K, C> ColumnFamilyQuery<K, C> prepareQuery(ColumnFamily<K, C> cf) {
        return new InMemoryQueries.CfQuery<>(this, cf);
    }

    /**
     * Runs one CQL statement with its bound values (null clears a cell) and returns the selected
     * rows; other statements return no rows.
     */
    synchronized <K, C> List<Row<K, C>> execute(ColumnFamily<K, C> cf, String cql, List<ByteBuffer> values)
            throws ConnectionException {
        Parser p = new Parser(cql, values);
        String verb = p.name();
        if (verb.equals(failing)) {
            throw new TransportException("Connection lost");
        }
        List<Row<K, C>> rows = new ArrayList<>();
        switch (verb) {
        case "create":
            create(p);
            break;
        // Only ALTER TABLE ... ADD is parsed here; Cassandra also accepts ALTER TABLE with DROP or
        // WITH, which this stub rejects.
        case "alter": {
            p.expect("table");
            Table t = p.table();
            p.expect("add");
            String c = p.name();
            String type = p.type();
            p.end();
            if (t.columns.containsKey(c)) {
                throw bad("Invalid column name " + c + " because it conflicts with an existing column");
            }
            t.columns.put(c, type);
            break;
        }
        case "drop": {
            if (!p.accept("table")) {
                p.expect("columnfamily");
            }
            Table t = p.table();
            p.end();
            tables.remove(t.name);
            break;
        }
        case "truncate": {
            Table t = p.table();
            p.end();
            t.rows.clear();
            break;
        }
        case "insert": {
            p.expect("into");
            Table t = p.table();
            p.expect("(");
            List<String> cols = p.names();
            p.expect(")");
            p.expect("values");
            p.expect("(");
            Map<String, ByteBuffer> set = new LinkedHashMap<>();
            for (int i = 0; i < cols.size(); i++) {
                if (i > 0) {
                    p.expect(",");
                }
                set.put(t.column(cols.get(i)), p.value());
            }
            p.expect(")");
            p.end();
            t.upsert(set);
            break;
        }
        case "update": {
            Table t = p.table();
            p.expect("set");
            Map<String, ByteBuffer> set = new LinkedHashMap<>();
            do {
                String c = t.column(p.name());
                if (t.key.contains(c)) {
                    throw bad("PRIMARY KEY part " + c + " found in SET part");
                }
                p.expect("=");
                set.put(c, p.value());
            } while (p.accept(","));
            p.expect("where");
            set.putAll(p.conditions(t));
            p.end();
            t.upsert(set);
            break;
        }
        // Only DELETE FROM with primary key equalities is read here; a column list before FROM,
        // USING TIMESTAMP and IF conditions, all valid in Cassandra, are rejected.
        case "delete": {
            p.expect("from");
            Table t = p.table();
            p.expect("where");
            Map<String, ByteBuffer> where = p.conditions(t);
            p.end();
            t.rows.keySet().removeIf(k -> t.matches(k, where));
            break;
        }
        case "select": {
            // Only SELECT * is accepted; Cassandra also takes column lists, functions and LIMIT,
            // which fail here.
            p.expect("*");
            p.expect("from");
            Table t = p.table();
            List<Predicate<List<ByteBuffer>>> ranges = new ArrayList<>();
            Map<String, ByteBuffer> where = p.accept("where") ? p.conditions(t, ranges) : Map.of();
            if (p.accept("allow")) {
                p.expect("filtering");
            }
            p.end();
            // Rows come back in the order they were first written, not in Cassandra's token and
            // clustering order.
            t.rows.forEach((k, cells) -> {
                if (t.matches(k, where) && ranges.stream().allMatch(r -> r.test(k))) {
                    rows.add(InMemoryQueries.row(cf, k.get(0), t.view(k, cells, true)));
                }
            });
            break;
        }
        default:
            throw bad("Unsupported statement: " + cql);
        }
        return rows;
    }

    /**
     * The Thrift view of a table with a single-column primary key: one row per key, holding the
     * regular columns by plain name.
     */
    synchronized <K, C> List<Row<K, C>> scan(ColumnFamily<K, C> cf) throws BadRequestException {
        Table t = tables.get(cf.getName());
        if (t == null) {
            throw bad("unconfigured columnfamily " + cf.getName());
        }
        if (t.key.size() != 1) {
            throw unsupported();
        }
        List<Row<K, C>> rows = new ArrayList<>();
        t.rows.forEach((k, cells) -> rows.add(InMemoryQueries.row(cf, k.get(0), t.view(k, cells, false))));
        return rows;
    }

    private void create(Parser p) throws BadRequestException {
        p.expect("table");
        // CREATE TABLE IF NOT EXISTS fails here, because "if" is read as the table name, although
        // Cassandra accepts it.
        Table t = new Table(p.name());
        p.expect("(");
        do {
            if (p.accept("primary")) {
                p.expect("key");
                p.expect("(");
                if (p.accept("(")) {
                    t.key.addAll(p.names());
                    p.expect(")");
                } else {
                    t.key.add(p.name());
                }
                t.partition = t.key.size();
                if (p.accept(",")) {
                    t.key.addAll(p.names());
                }
                p.expect(")");
            } else {
                String c = p.name();
                t.columns.put(c, p.type());
                if (p.accept("primary")) {
                    p.expect("key");
                    t.key.add(c);
                    t.partition = 1;
                }
            }
        } while (p.accept(","));
        p.expect(")");
        if (p.accept("with")) {
            // Table options after WITH are skipped and have no effect, unlike in Cassandra, which
            // applies them. A WITH CLUSTERING ORDER is ignored as well.
            p.skipToEnd();
        }
        p.end();
        if (t.key.isEmpty() || !t.columns.keySet().containsAll(t.key)) {
            throw bad("Invalid PRIMARY KEY of table " + t.name);
        }
        if (tables.containsKey(t.name)) {
            throw bad("Cannot add already existing column family \"" + t.name + "\"");
        }
        tables.put(t.name, t);
    }

    private static BadRequestException bad(String message) {
        return new BadRequestException(message);
    }

    private static long number(String type, ByteBuffer b) {
        return type.equals("int") ? b.duplicate().getInt() : b.duplicate().getLong();
    }

    private static ByteBuffer copy(ByteBuffer b) {
        return ByteBuffer.allocate(b.remaining()).put(b.duplicate()).flip();
    }

    /** One table: column types, primary key and rows (primary key values to regular cells). */
    private static final class Table {
        final String name;
        final Map<String, String> columns = new LinkedHashMap<>();
        /** Primary key columns; the first {@code partition} of them form the partition key. */
        final List<String> key = new ArrayList<>();
        int partition;
        final Map<List<ByteBuffer>, Map<String, ByteBuffer>> rows = new LinkedHashMap<>();

        Table(String name) {
            this.name = name;
        }

        String column(String c) throws BadRequestException {
            if (!columns.containsKey(c)) {
                throw bad("Undefined name " + c + " in table " + name);
            }
            return c;
        }

        /** Writes the cells of one row, creating it; every primary key column must be given. */
        void upsert(Map<String, ByteBuffer> values) throws BadRequestException {
            List<ByteBuffer> k = new ArrayList<>();
            for (String c : key) {
                if (values.get(c) == null) {
                    throw bad("Invalid null value for PRIMARY KEY part " + c);
                }
                k.add(copy(values.get(c)));
            }
            for (Map.Entry<String, ByteBuffer> e : values.entrySet()) {
                check(e.getKey(), e.getValue());
            }
            Map<String, ByteBuffer> cells = rows.computeIfAbsent(k, x -> new HashMap<>());
            values.forEach((c, v) -> {
                if (key.contains(c)) {
                    return;
                }
                if (v == null) {
                    cells.remove(c);
                } else {
                    cells.put(c, copy(v));
                }
            });
        }

        /** Rejects a fixed-size value of the wrong length, as Cassandra's validators do. */
        void check(String c, ByteBuffer v) throws BadRequestException {
            String type = columns.get(c);
            int size = switch (type) {
            case "boolean" -> 1;
            case "int" -> 4;
            case "bigint" -> 8;
            default -> 0;
            };
            if (v != null && size > 0 && v.hasRemaining() && v.remaining() != size) {
                throw bad("Expected " + size + " or 0 byte " + type + " for " + c + " (" + v.remaining() + ")");
            }
        }

        boolean matches(List<ByteBuffer> k, Map<String, ByteBuffer> where) {
            return where.entrySet().stream().allMatch(e -> k.get(key.indexOf(e.getKey())).equals(e.getValue()));
        }

        /** The row's cells in column order, with or without its primary key columns. */
        Map<String, ByteBuffer> view(List<ByteBuffer> k, Map<String, ByteBuffer> cells, boolean withKey) {
            Map<String, ByteBuffer> view = new LinkedHashMap<>();
            if (withKey) {
                for (int i = 0; i < key.size(); i++) {
                    view.put(key.get(i), k.get(i).asReadOnlyBuffer());
                }
            }
            for (String c : columns.keySet()) {
                if (cells.containsKey(c)) {
                    view.put(c, cells.get(c).asReadOnlyBuffer());
                }
            }
            return view;
        }
    }

    /** Reads one statement token by token; names fold to lower case, {@code ?} takes the next value. */
    private final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final List<ByteBuffer> values;
        private int pos;
        private int used;

        Parser(String cql, List<ByteBuffer> values) {
            this.values = values;
            Matcher m = TOKEN.matcher(cql);
            while (m.find()) {
                // Every token is folded to lower case, quoted strings included. Double-quoted
                // identifiers, which keep their case in Cassandra, are not recognised: the quote
                // mark becomes a token of its own.
                tokens.add(m.group().toLowerCase(Locale.ROOT));
            }
        }

        boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equals(token)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String token) throws BadRequestException {
            if (!accept(token)) {
                throw bad("Expected '" + token + "' at " + where());
            }
        }

        String name() throws BadRequestException {
            if (pos < tokens.size() && tokens.get(pos).matches("\\w+")) {
                return tokens.get(pos++);
            }
            throw bad("Expected a name at " + where());
        }

        List<String> names() throws BadRequestException {
            List<String> names = new ArrayList<>();
            do {
                names.add(name());
            } while (accept(","));
            return names;
        }

        String type() throws BadRequestException {
            String type = name();
            // Only one type parameter is read, so list<...> and set<...> parse, but map<k, v>,
            // valid in Cassandra, fails at the comma.
            if (accept("<")) {
                type += "<" + name() + ">";
                expect(">");
            }
            return type.replace("varchar", "text");
        }

        Table table() throws BadRequestException {
            String name = name();
            Table t = tables.get(name);
            if (t == null) {
                throw bad("unconfigured columnfamily " + name);
            }
            return t;
        }

        ByteBuffer value() throws BadRequestException {
            // Every value must be a ? bound marker; inline constants, which Cassandra accepts, are
            // rejected here.
            expect("?");
            if (used == values.size()) {
                throw bad("Not enough bound values at " + where());
            }
            return values.get(used++);
        }

        /** {@code k = ? [and k2 = ?]...} on primary key columns. */
        Map<String, ByteBuffer> conditions(Table t) throws BadRequestException {
            return conditions(t, null);
        }

        /**
         * The equalities, as {@link #conditions(Table)}; with {@code ranges}, also {@code c < ?},
         * {@code <=}, {@code >}, {@code >=} on int or bigint clustering columns, added to it.
         */
        Map<String, ByteBuffer> conditions(Table t, List<Predicate<List<ByteBuffer>>> ranges)
                throws BadRequestException {
            Map<String, ByteBuffer> where = new LinkedHashMap<>();
            do {
                String c = t.column(name());
                if (!t.key.contains(c)) {
                    throw bad("No indexed columns present in by-columns clause with Equal operator");
                }
                if (accept("=")) {
                    where.put(c, value());
                } else if (ranges != null && t.key.indexOf(c) >= t.partition) {
                    ranges.add(range(t, c));
                } else {
                    throw bad("Only EQ relations are supported on " + c);
                }
            } while (accept("and"));
            return where;
        }

        private Predicate<List<ByteBuffer>> range(Table t, String c) throws BadRequestException {
            boolean less = accept("<");
            if (!less) {
                expect(">");
            }
            boolean orEqual = accept("=");
            String type = t.columns.get(c);
            // Ranges are taken only on int and bigint clustering columns, whereas Cassandra also
            // accepts ranges on clustering columns of other types such as text and timestamp.
            if (!type.equals("int") && !type.equals("bigint")) {
                throw bad("Range on " + type + " column " + c + " is not supported");
            }
            long bound = number(type, value());
            int i = t.key.indexOf(c);
            return k -> {
                int cmp = Long.compare(number(type, k.get(i)), bound);
                return cmp == 0 ? orEqual : less == cmp < 0;
            };
        }

        void skipToEnd() {
            while (pos < tokens.size() && !tokens.get(pos).equals(";")) {
                pos++;
            }
        }

        void end() throws BadRequestException {
            accept(";");
            if (pos < tokens.size()) {
                throw bad("Unexpected '" + tokens.get(pos) + "' at " + where());
            }
            if (used != values.size()) {
                throw bad("There were " + used + " markers(?) in CQL but " + values.size() + " bound variables");
            }
        }

        private String where() {
            return "token " + pos + " of " + tokens;
        }
    }

    // Keyspace methods the application does not call.

    @Override public AstyanaxConfiguration getConfig() { throw unsupported(); }
    /**
     * These Keyspace methods all throw in this stub, whereas Astyanax's keyspace returns its name,
     * partitioner, ring, definition and mutation batches, and carries out the schema changes.
     */
    @Override public String getKeyspaceName() { throw unsupported(); }
    @Override public Partitioner getPartitioner() { throw unsupported(); }
    @Override public String describePartitioner() { throw unsupported(); }
    @Override public List<TokenRange> describeRing() { throw unsupported(); }
    @Override public List<TokenRange> describeRing(String dc) { throw unsupported(); }
    @Override public List<TokenRange> describeRing(String dc, String rack) { throw unsupported(); }
    @Override public List<TokenRange> describeRing(boolean cached) { throw unsupported(); }
    @Override public KeyspaceDefinition describeKeyspace() { throw unsupported(); }
    @Override public SerializerPackage getSerializerPackage(String cf, boolean ignoreErrors) { throw unsupported(); }
    @Override public MutationBatch prepareMutationBatch() { throw unsupported(); }
    @Override public <K, C> ColumnMutation prepareColumnMutation(ColumnFamily<K, C> cf, K key, C column) { throw unsupported(); }
    @Override public <K, C> OperationResult<Void> truncateColumnFamily(ColumnFamily<K, C> cf) { throw unsupported(); }
    @Override public OperationResult<Void> truncateColumnFamily(String cf) { throw unsupported(); }
    @Override public OperationResult<Void> testOperation(Operation<?, ?> op) { throw unsupported(); }
    @Override public OperationResult<Void> testOperation(Operation<?, ?> op, RetryPolicy retry) { throw unsupported(); }
    @Override public <K, C> OperationResult<SchemaChangeResult> createColumnFamily(ColumnFamily<K, C> cf, Map<String, Object> options) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> createColumnFamily(Properties props) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> createColumnFamily(Map<String, Object> options) { throw unsupported(); }
    @Override public <K, C> OperationResult<SchemaChangeResult> updateColumnFamily(ColumnFamily<K, C> cf, Map<String, Object> options) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> updateColumnFamily(Properties props) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> updateColumnFamily(Map<String, Object> options) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> dropColumnFamily(String cf) { throw unsupported(); }
    @Override public <K, C> OperationResult<SchemaChangeResult> dropColumnFamily(ColumnFamily<K, C> cf) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> createKeyspace(Map<String, Object> options) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> createKeyspaceIfNotExists(Map<String, Object> options) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> createKeyspace(Properties props) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> createKeyspaceIfNotExists(Properties props) { throw unsupported(); }
    @SuppressWarnings("rawtypes")
    @Override public OperationResult<SchemaChangeResult> createKeyspace(Map<String, Object> options, Map<ColumnFamily, Map<String, Object>> cfs) { throw unsupported(); }
    @SuppressWarnings("rawtypes")
    @Override public OperationResult<SchemaChangeResult> createKeyspaceIfNotExists(Map<String, Object> options, Map<ColumnFamily, Map<String, Object>> cfs) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> updateKeyspace(Map<String, Object> options) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> updateKeyspace(Properties props) { throw unsupported(); }
    @Override public OperationResult<SchemaChangeResult> dropKeyspace() { throw unsupported(); }
    @Override public Map<String, List<String>> describeSchemaVersions() { throw unsupported(); }
    @Override public CqlStatement prepareCqlStatement() { throw unsupported(); }
    @Override public ConnectionPool<?> getConnectionPool() { throw unsupported(); }
}
