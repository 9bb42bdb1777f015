package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Entry;

/**
 * DNS query statistics: rate meters of the packets handled, and the recorded queries with the
 * reports' views of them over a time range [start, end] (ms since the epoch). Counts are sorted
 * largest first; timelines hold the start of each period that has queries, oldest first.
 */
public interface StatisticsService {

    /** Counts a packet taken for inspection at ts (ms). */
    void incrementTotal(long ts);

    /** Counts a query that hit a blacklist or the reputation list. */
    void incrementMalicious();

    /** Counts a packet permitted. */
    void incrementNormal();

    /** Counts a packet answered as blocked. */
    void incrementDrop();

    /**
     * Records one query of the endpoint at ts on the VLAN (and its group's name, null when none)
     * and the malicious entry it hit, null when none.
     */
    void update(long ts, Entry entry, Integer vlan, String vlanGroupName, EndPointId epId);

    /** Queries per period. */
    Iterable<UniformPair<Long, Long>> getDNSRequestsTimeline(long start, long end, QueryInterval interval);

    /** Malicious queries per period. */
    Iterable<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long start, long end, QueryInterval interval);

    /** Malicious queries per listed domain. */
    Iterable<UniformPair<String, Long>> getMaliciousDomains(long start, long end);

    /** Malicious queries per reputation category (threat type). */
    Iterable<UniformPair<String, Long>> getThreats(long start, long end);

    /** Malicious queries per endpoint. */
    Iterable<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(long start, long end);

    /** Queries per endpoint. */
    Iterable<UniformPair<FullEndPointInfo, Long>> getTopTalkers(long start, long end);
}
