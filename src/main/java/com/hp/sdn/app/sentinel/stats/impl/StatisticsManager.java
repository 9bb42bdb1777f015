/*
 * Marks four packet meters and stores each recorded query as a Cassandra row, then answers reports
 * by reading rows back and tallying them in memory. activate must run first: it takes the
 * keyspace, creates the table when it is missing and registers the meters that the other methods
 * use. Rows are partitioned by UTC day number and clustered by time and a random id. hits reads
 * every day partition that a range touches, and counts or timeline then group the rows by key or
 * by period start.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.CompletionException.FailureReason;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.serializers.StringSerializer;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meters the packets handled in the application's metric registry (the total meter is the one
 * the throttle polls) and keeps each recorded query in the team's Cassandra keyspace, one
 * partition per day (UTC) clustered by time, so that reports read any range, on any node and
 * after a restart.
 */
@Component
@Service
public class StatisticsManager implements StatisticsService {

    private static final Logger log = LoggerFactory.getLogger(StatisticsManager.class);

    /**
     * Each meter is named with this prefix followed by total, malicious, normal or drop; the
     * registry returns the existing meter when a name is already registered.
     */
    static final String METRIC_PREFIX = "com.hp.sdn.app.sentinel.statistics.";
    /**
     * Dividing a timestamp by this gives the partition key; for example, 90_000_000 ms falls in
     * day 1.
     */
    private static final long DAY_MS = 86_400_000L;
    private static final String TABLE = "dnsstats";
    private static final ColumnFamily<String, String> CF =
            ColumnFamily.newColumnFamily(TABLE, StringSerializer.get(), StringSerializer.get());
    /**
     * The day is the partition key, and time and then id cluster within it, so a time range can be
     * selected inside one day's partition.
     */
    private static final String CREATE = "create table " + TABLE + " (day bigint, time bigint, id text, "
            + "domain text, categories text, vlan int, vlangroup text, ip text, mac text, "
            + "primary key (day, time, id))";
    private static final String INSERT = "insert into " + TABLE
            + " (day, time, id, domain, categories, vlan, vlangroup, ip, mac) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SELECT_RANGE = "select * from " + TABLE
            + " where day = ? and time >= ? and time <= ?";
    private static final ConsistencyLevel CONSISTENCY = ConsistencyLevel.CL_QUORUM;

    /**
     * Set by the component framework before activate, which takes the keyspace and the metric
     * registry from it.
     */
    @Reference
    private volatile ApplicationContext appCtx;

    private Keyspace ks;
    private Meter total;
    private Meter malicious;
    private Meter normal;
    private Meter drop;

    /** One recorded query; domain is null for a query that hit no malicious entry. */
    private static final class Hit {
        final long time;
        final String domain;
        final List<String> categories;
        final FullEndPointInfo endPoint;

        /**
         * Missing columns fall back to defaults: time 0, a null domain, no categories, and null
         * addresses and VLAN.
         */
        Hit(ColumnList<String> c) {
            time = c.getLongValue("time", 0L);
            domain = c.getStringValue("domain", null);
            String cats = c.getStringValue("categories", "");
            // Splits on the newline that update joins with; the empty check comes first because
            // splitting "" would yield one empty category.
            categories = cats.isEmpty() ? List.of() : Arrays.asList(cats.split("\n"));
            String ip = c.getStringValue("ip", null);
            String mac = c.getStringValue("mac", null);
            endPoint = new FullEndPointInfo(ip == null ? null : IpAddress.valueOf(ip),
                    mac == null ? null : MacAddress.valueOf(mac), c.getIntegerValue("vlan", null),
                    c.getStringValue("vlangroup", null));
        }
    }

    /** Creates the table when the keyspace does not have it yet, and registers the meters. */
    @Activate
    protected void activate() throws ConnectionException {
        ks = appCtx.get();
        if (!CassandraUtils.columnFamilyExists(ks, TABLE)) {
            log.info("Initializing {} table", TABLE);
            // Runs only when the check found no table, because CREATE has no if-not-exists clause
            // and would fail on an existing table.
            ks.prepareQuery(CF).setConsistencyLevel(ConsistencyLevel.CL_ALL).withCql(CREATE).execute();
        }
        MetricRegistry reg = appCtx.metricRegistry();
        total = reg.meter(METRIC_PREFIX + "total");
        malicious = reg.meter(METRIC_PREFIX + "malicious");
        normal = reg.meter(METRIC_PREFIX + "normal");
        drop = reg.meter(METRIC_PREFIX + "drop");
    }

    @Override
    public void incrementTotal(long ts) {
        total.mark();
    }

    @Override
    public void incrementMalicious() {
        malicious.mark();
    }

    @Override
    public void incrementNormal() {
        normal.mark();
    }

    @Override
    public void incrementDrop() {
        drop.mark();
    }

    /** A failed write is logged: the query it records has been handled already. */
    @Override
    public void update(long ts, Entry entry, Integer vlan, String vlanGroupName, EndPointId epId) {
        // Category names are joined with newlines into one column; they are left empty for a null
        // entry or one without reputation categories.
        String categories = entry instanceof TPResolvableActionEntry
                ? String.join("\n", ((TPResolvableActionEntry<?>) entry).categoryNames()) : "";
        try {
            // Values bind in INSERT's column order. floorDiv puts a negative ts in day -1 rather
            // than day 0. The random id keeps two queries in the same millisecond as two rows. A
            // null entry stores a null domain, which hits later treats as not malicious.
            ks.prepareQuery(CF).setConsistencyLevel(CONSISTENCY).withCql(INSERT).asPreparedStatement()
                    .withLongValue(Math.floorDiv(ts, DAY_MS))
                    .withLongValue(ts)
                    .withStringValue(UUID.randomUUID().toString())
                    .withStringValue(entry == null ? null : entry.getEntry())
                    .withStringValue(categories)
                    .withIntegerValue(vlan)
                    .withStringValue(vlanGroupName)
                    .withStringValue(epId.ip == null ? null : epId.ip.toString())
                    .withStringValue(epId.mac == null ? null : epId.mac.toString())
                    .execute();
        } catch (ConnectionException e) {
            // Not rethrown, so the caller goes on, and this query is absent from every later
            // report.
            log.error("Recording a DNS query failed", e);
        }
    }

    @Override
    public Iterable<UniformPair<Long, Long>> getDNSRequestsTimeline(long start, long end, QueryInterval interval) {
        return timeline(hits(start, end, false), interval);
    }

    @Override
    public Iterable<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long start, long end,
                                                                            QueryInterval interval) {
        return timeline(hits(start, end, true), interval);
    }

    @Override
    public Iterable<UniformPair<String, Long>> getMaliciousDomains(long start, long end) {
        // With the malicious filter, rows with a null domain are already dropped, so every key
        // here is a listed domain.
        return counts(hits(start, end, true), h -> Stream.of(h.domain));
    }

    @Override
    public Iterable<UniformPair<String, Long>> getThreats(long start, long end) {
        // A hit adds one to each of its categories, so a hit with two categories counts twice and
        // a hit with none counts nowhere; these totals can differ from the number of malicious
        // queries.
        return counts(hits(start, end, true), h -> h.categories.stream());
    }

    @Override
    public Iterable<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(long start, long end) {
        // Endpoints are grouped by all four fields, so the same address seen on two VLANs gives
        // two entries.
        return counts(hits(start, end, true), h -> Stream.of(h.endPoint));
    }

    @Override
    public Iterable<UniformPair<FullEndPointInfo, Long>> getTopTalkers(long start, long end) {
        return counts(hits(start, end, false), h -> Stream.of(h.endPoint));
    }

    /** The queries recorded in [start, end], the malicious ones only when asked. */
    private List<Hit> hits(long start, long end, boolean maliciousOnly) {
        List<Hit> hits = new ArrayList<>();
        try {
            // Each UTC day from start's day to end's day is queried with the whole [start, end]
            // bound on time, and the partition confines the rows to that day; start 0 and end
            // 172_799_999 read days 0 and 1. When start is after end the loop does not run and the
            // list is empty.
            for (long day = Math.floorDiv(start, DAY_MS); day <= Math.floorDiv(end, DAY_MS); day++) {
                for (Row<String, String> row : ks.prepareQuery(CF).setConsistencyLevel(CONSISTENCY)
                        .withCql(SELECT_RANGE).asPreparedStatement().withLongValue(day).withLongValue(start)
                        .withLongValue(end).execute().getResult().getRows()) {
                    Hit h = new Hit(row.getColumns());
                    if (!maliciousOnly || h.domain != null) {
                        hits.add(h);
                    }
                }
            }
        } catch (ConnectionException e) {
            log.error("Reading DNS query statistics failed", e);
            // Unlike a failed write, a failed read reaches the caller as a persistence failure,
            // and the rows gathered so far are dropped.
            throw new CompletionException(FailureReason.PERSISTENCE, e.getMessage());
        }
        return hits;
    }

    /** The number of hits per key, largest first (then by key's text). */
    private static <K> List<UniformPair<K, Long>> counts(List<Hit> hits, Function<Hit, Stream<K>> keys) {
        // Each hit may give zero, one or several keys, and each key is counted once per hit that
        // gives it.
        Map<K, Long> counts = hits.stream().flatMap(keys)
                .collect(Collectors.groupingBy(Function.identity(), HashMap::new, Collectors.counting()));
        // Sorted by count, largest first, with ties broken by the key's text: counts a=3, b=5, c=3
        // come out as b 5, a 3, c 3.
        return counts.entrySet().stream()
                .sorted(Map.Entry.<K, Long>comparingByValue().reversed()
                        .thenComparing(e -> String.valueOf(e.getKey())))
                .map(e -> new UniformPair<>(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    /** The number of hits per period, by the period's start (server time zone), oldest first. */
    private static List<UniformPair<Long, Long>> timeline(List<Hit> hits, QueryInterval interval) {
        // The TreeMap keeps period starts ascending, so the list comes out oldest first; periods
        // without hits are left out rather than given zero.
        TreeMap<Long, Long> counts = new TreeMap<>();
        for (Hit h : hits) {
            counts.merge(periodStart(h.time, interval), 1L, Long::sum);
        }
        return counts.entrySet().stream().map(e -> new UniformPair<>(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /** The start of the hour, day, week (Monday) or month holding ts. */
    private static long periodStart(long ts, QueryInterval interval) {
        // Periods follow the server's default time zone, while storage partitions follow UTC days,
        // so one period here can span two partitions.
        ZonedDateTime t = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault());
        ZonedDateTime day = t.truncatedTo(ChronoUnit.DAYS);
        switch (interval) {
        case hour:
            t = t.truncatedTo(ChronoUnit.HOURS);
            break;
        case day:
            t = day;
            break;
        case week:
            // A week starts at midnight on the Monday on or before the hit's day, so a Wednesday
            // hit maps to the Monday two days earlier.
            t = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            break;
        default:
            // Covers month, the only value left, and gives midnight on the first day of the month.
            t = day.withDayOfMonth(1);
        }
        return t.toInstant().toEpochMilli();
    }
}
