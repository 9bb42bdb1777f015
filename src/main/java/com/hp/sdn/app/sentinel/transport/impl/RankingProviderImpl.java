/*
 * Combines per-connection traffic rankings into one. collectRanking stores the newest list for a
 * connection, and getTotalRankings sums the counts of each address across all stored lists before
 * ranking them with IpRankings.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.hp.sdn.app.sentinel.api.transport.RankingProvider;
import com.hp.sdn.app.sentinel.metric.IpRankings;
import com.hp.sdn.app.sentinel.metric.RankableIp;
import com.hp.util.ip.IpAddress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest traffic ranking of each tunnel connection and adds them up per address.
 */
public class RankingProviderImpl implements RankingProvider {

    /**
     * A concurrent map, because connection threads replace entries while getTotalRankings iterates
     * over them.
     */
    private final Map<Integer, List<RankableIp>> byConnection = new ConcurrentHashMap<>();

    /** Replaces the ranking of connection {@code conId}. */
    void collectRanking(int conId, List<RankableIp> ranking) {
        byConnection.put(conId, ranking);
    }

    @Override
    public List<RankableIp> getTotalRankings() {
        Map<IpAddress, Long> totals = new HashMap<>();
        for (List<RankableIp> ranking : byConnection.values()) {
            for (RankableIp r : ranking) {
                totals.merge(r.getObject(), r.getCount(), Long::sum);
            }
        }
        IpRankings rankings = new IpRankings();
        totals.forEach((ip, count) -> rankings.updateWith(new RankableIp(count, ip)));
        return rankings.rank();
    }
}
