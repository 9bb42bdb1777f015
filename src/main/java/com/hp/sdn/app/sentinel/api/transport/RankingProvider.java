package com.hp.sdn.app.sentinel.api.transport;

import com.hp.sdn.app.sentinel.metric.RankableIp;

import java.util.List;

/**
 * Ranks the switches that send tunnel traffic by their packet count over the recent window.
 */
public interface RankingProvider {

    /** The ranking over every tunnel connection, highest count first. */
    List<RankableIp> getTotalRankings();
}
