package com.hp.sdn.app.sentinel.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.Duration;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A datapath whose discovery failed at a time, due for a retry once the retry interval has passed
 * (a DelayQueue entry). Two entries are equal when their datapaths are.
 */
public class RecoveryDeviceInfo implements Delayed {

    private final long due;
    private final DataPathId dpid;

    public RecoveryDeviceInfo(long ts, DataPathId dpid, Duration retryInterval) {
        this.due = ts + retryInterval.value(TimeUnit.MILLISECONDS);
        this.dpid = dpid;
    }

    public DataPathId dpid() {
        return dpid;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(due - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecoveryDeviceInfo && dpid.equals(((RecoveryDeviceInfo) o).dpid);
    }

    @Override
    public int hashCode() {
        return dpid.hashCode();
    }

    @Override
    public String toString() {
        return "RecoveryDeviceInfo[" + dpid + "]";
    }
}
