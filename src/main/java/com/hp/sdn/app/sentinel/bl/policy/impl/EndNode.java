/*
 * Keeps the per-endpoint state used by policy enforcement: when it was first seen, whether and
 * since when it is quarantined or blocked and when that ends, its DNS request rate, its count of
 * distinct malicious hits, and which action was sent to each datapath. Quarantine and block act as
 * latches that hold until ejectFromQuarantine or unBlock clears them, and either clear also resets
 * the unique hit count.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.api.Distributable;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPoint;
import com.hp.sdn.app.sentinel.model.ActionTaken;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Entry;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EndNode implements EndPoint, Distributable, Serializable {
    private static final long serialVersionUID = 1L;

    private final EndPointId epid;
    private final ThresholdData quarantineData = new ThresholdData();
    private final ThresholdData blockData = new ThresholdData();
    private final DnsHitCounter dps = new DnsHitCounter();
    private final UniqueHitCounter uniqueHits = new UniqueHitCounter();
    /**
     * Holds the first action recorded per datapath; putIfAbsent in addDpid keeps it until
     * removeDpid drops the entry, so a new action needs a remove first.
     */
    private final ConcurrentMap<DataPathId, ActionTaken> dpidSet =
            new ConcurrentHashMap<>(16, 0.9f, 4);

    private final long firstSeen;

    public EndNode(EndPointId epid, long ts) {
        this.epid = epid;
        this.firstSeen = ts;
    }

    public EndNode(EndPointId epid) {
        this(epid, System.currentTimeMillis());
    }

    @Override
    public EndPointId id() {
        return epid;
    }

    @Override
    public boolean isQuarantined() {
        return quarantineData.isReached();
    }

    @Override
    public boolean isBlocked() {
        return blockData.isReached();
    }

    public long getQuarantineTimestamp() {
        return quarantineData.getTimestamp();
    }

    public long getBlockTimestamp() {
        return blockData.getTimestamp();
    }

    public long firstSeenTS() {
        return firstSeen;
    }

    void addDpid(DataPathId dpid, ActionTaken act) {
        dpidSet.putIfAbsent(dpid, act);
    }

    void removeDpid(DataPathId dpid) {
        dpidSet.remove(dpid);
    }

    void quarantine(int expiration, long now) {
        // Only the first call takes effect, so repeated triggers neither move the timestamp nor
        // extend the release. Release is now plus expiration minutes: expiration 5 at now 1000
        // gives 301000; the 1000L keeps the product in long arithmetic.
        if (!quarantineData.isReached()) {
            quarantineData.thresholdMet(now);
            quarantineData.setReleaseTime(60 * 1000L * expiration + now);
        }
    }

    public void ejectFromQuarantine() {
        if (quarantineData.isReached()) {
            // Clearing unique hits lets the endpoint start counting from zero after release;
            // unBlock does the same, so leaving either state resets the one shared count.
            uniqueHits.reset();
            quarantineData.reset();
        }
    }

    void block(int expiration, long now) {
        if (!blockData.isReached()) {
            blockData.thresholdMet(now);
            blockData.setReleaseTime(60 * 1000L * expiration + now);
        }
    }

    void unBlock() {
        if (blockData.isReached()) {
            uniqueHits.reset();
            blockData.reset();
        }
    }

    public Set<DataPathId> getDataPathIds() {
        // Live key view of the concurrent map, so it reflects later adds and removes.
        return dpidSet.keySet();
    }

    public boolean isBlockRuleSent(DataPathId dpid) {
        ActionTaken ac = dpidSet.get(dpid);
        // A datapath with no recorded action reports false.
        return (ac == null) ? false : ActionTaken.BLOCKED == ac;
    }

    public boolean isQuarantineRuleSent(DataPathId dpid) {
        ActionTaken ac = dpidSet.get(dpid);
        return (ac == null) ? false : ActionTaken.QUARANTINED == ac;
    }

    ThresholdData getQuarantineThresholdData() {
        return quarantineData;
    }

    ThresholdData getBlockThresholdData() {
        return blockData;
    }

    void registerHit(long ts) {
        dps.incr(ts);
    }

    void registerMalHit(Entry malEntry) {
        uniqueHits.registerHit(malEntry);
    }

    int getUniqueHits() {
        return uniqueHits.getUniqueHits();
    }

    int getDnsRate(long now) {
        return this.dps.rate(now);
    }

    @Override
    public String toString() {
        return "EndNode{" + "epid=" + epid + ", firstSeen=" + firstSeen + ", blockData=" + blockData
                + ", quarntineData=" + quarantineData + '}';
    }
}
