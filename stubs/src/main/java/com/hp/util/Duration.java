// Stand-in for the controller's utility library (com.hp.util.Duration): a length of time in a
// time unit, equal to another of the same length.
package com.hp.util;

import java.util.concurrent.TimeUnit;

public final class Duration {

    private final long nanos;

    public Duration(long value, TimeUnit unit) {
        this.nanos = unit.toNanos(value);
    }

    /** The length in {@code unit}, truncated. */
    public long value(TimeUnit unit) {
        return unit.convert(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Duration && ((Duration) o).nanos == nanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nanos);
    }

    @Override
    public String toString() {
        return nanos / 1_000_000 + "ms";
    }
}
