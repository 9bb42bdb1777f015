// Stand-in for the controller's OpenFlow library (com.hp.of.lib.dt): a flow table id.
package com.hp.of.lib.dt;

public final class TableId {

    /** Every table. */
    public static final TableId ALL = new TableId(0xff);

    private final int id;

    private TableId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return this == ALL ? "ALL" : Integer.toString(id);
    }
}
