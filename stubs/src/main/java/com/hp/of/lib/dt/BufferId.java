// Stand-in for the controller's OpenFlow library (com.hp.of.lib.dt): a switch packet-buffer id.
package com.hp.of.lib.dt;

public final class BufferId {

    /** The packet is not buffered at the switch: the message carries it whole. */
    public static final BufferId NO_BUFFER = new BufferId(0xffffffffL);

    private final long id;

    private BufferId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return this == NO_BUFFER ? "NO_BUFFER" : Long.toString(id);
    }
}
