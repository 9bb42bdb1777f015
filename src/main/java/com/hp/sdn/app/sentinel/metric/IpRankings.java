package com.hp.sdn.app.sentinel.metric;

import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A ranking of addresses by count, one entry per address (the latest given).
 */
public class IpRankings {

    private final Map<IpAddress, RankableIp> entries = new LinkedHashMap<>();

    public synchronized void updateWith(RankableIp r) {
        entries.put(r.getObject(), r);
    }

    /** The entries, highest count first. */
    public synchronized List<RankableIp> rank() {
        List<RankableIp> list = new ArrayList<>(entries.values());
        list.sort(Comparator.comparingLong(RankableIp::getCount).reversed());
        return list;
    }
}
