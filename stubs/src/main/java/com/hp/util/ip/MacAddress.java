// Stand-in for the controller's utility library (com.hp.util.ip): a 48-bit MAC address value.
package com.hp.util.ip;

import java.util.Arrays;

public final class MacAddress implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    private MacAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Parses "00:11:22:33:44:55" (":" or "-" separated). */
    public static MacAddress valueOf(String mac) {
        String[] parts = mac.trim().split("[:-]");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Not a MAC address: " + mac);
        }
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return new MacAddress(b);
    }

    public static MacAddress valueOf(byte[] bytes) {
        if (bytes.length != 6) {
            throw new IllegalArgumentException("Bad MAC length " + bytes.length);
        }
        return new MacAddress(bytes.clone());
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
