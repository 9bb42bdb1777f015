// Stand-in for the controller's OpenFlow library (com.hp.of.lib.dt): a port queue id.
package com.hp.of.lib.dt;

public final class QueueId {

    private final long id;

    private QueueId(long id) {
        this.id = id;
    }

    public static QueueId valueOf(int id) {
        if (id < 0) {
            throw new IllegalArgumentException("Bad queue id " + id);
        }
        return new QueueId(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueueId && ((QueueId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
