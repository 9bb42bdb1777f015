/*
 * Pairs an address with a count. IpRankings keys its entries by getObject's address, keeping the
 * latest one per address, and sorts them by getCount, highest first.
 */
package com.hp.sdn.app.sentinel.metric;

import com.hp.util.ip.IpAddress;

/**
 * An address and its count, for ranking.
 */
public class RankableIp {

    private final long count;
    private final IpAddress ip;

    /**
     * A null count fails when it is unboxed into the long field.
     */
    public RankableIp(Long count, IpAddress ip) {
        this.count = count;
        this.ip = ip;
    }

    public IpAddress getObject() {
        return ip;
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return ip + "=" + count;
    }
}
