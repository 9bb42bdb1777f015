// Stand-in for the controller's OpenFlow library (com.hp.of.lib.dt): a 64-bit datapath id, the
// 16-bit virtual id followed by the 48-bit MAC address ("00:00:00:11:22:33:44:55").
package com.hp.of.lib.dt;

import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;

public final class DataPathId implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long value;

    private DataPathId(long value) {
        this.value = value;
    }

    public static DataPathId valueOf(String s) {
        String[] parts = s.trim().split(":");
        if (parts.length != 8) {
            throw new IllegalArgumentException("Not a datapath id: " + s);
        }
        long v = 0;
        for (String p : parts) {
            v = (v << 8) | Integer.parseInt(p, 16);
        }
        return new DataPathId(v);
    }

    public static DataPathId valueOf(VlanId vid, MacAddress mac) {
        long v = vid.toInt();
        for (byte b : mac.toByteArray()) {
            v = (v << 8) | (b & 0xff);
        }
        return new DataPathId(v);
    }

    public MacAddress getMacAddress() {
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) (value >>> (40 - 8 * i));
        }
        return MacAddress.valueOf(b);
    }

    public VlanId getVid() {
        return VlanId.valueOf((int) (value >>> 48));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            sb.append(String.format("%02x", (value >>> (8 * i)) & 0xff)).append(i > 0 ? ":" : "");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && ((DataPathId) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
