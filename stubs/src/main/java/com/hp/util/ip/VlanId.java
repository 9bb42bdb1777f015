// Stand-in for the controller's utility library (com.hp.util.ip): a VLAN id (0-4095), or the 16-bit
// virtual id of a datapath id (0x1000 marks an HP switch in aggregate mode).
package com.hp.util.ip;

public final class VlanId implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private VlanId(int id) {
        this.id = id;
    }

    public static VlanId valueOf(int id) {
        if (id < 0 || id > 0xffff) {
            throw new IllegalArgumentException("Bad VLAN id " + id);
        }
        return new VlanId(id);
    }

    public int toInt() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && ((VlanId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
