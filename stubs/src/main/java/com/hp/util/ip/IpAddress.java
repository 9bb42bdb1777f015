// Stand-in for the controller's utility library (com.hp.util.ip): an IPv4 or IPv6 address value.
package com.hp.util.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class IpAddress implements Comparable<IpAddress>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public enum Family { IPv4, IPv6 }

    public static final IpAddress UNDETERMINED_IPv4 = valueOf(new byte[4]);
    public static final IpAddress LOOPBACK_IPv4 = valueOf(new byte[] {127, 0, 0, 1});

    private final byte[] bytes;

    private IpAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Parses a literal address (dotted IPv4 or IPv6); no name look-up. */
    public static IpAddress valueOf(String address) {
        String s = address.trim();
        if (!s.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not an IP address: " + address);
        }
        try {
            return new IpAddress(InetAddress.getByName(s).getAddress());
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + address, e);
        }
    }

    public static IpAddress valueOf(byte[] bytes) {
        if (bytes.length != 4 && bytes.length != 16) {
            throw new IllegalArgumentException("Bad address length " + bytes.length);
        }
        return new IpAddress(bytes.clone());
    }

    public Family getFamily() {
        return bytes.length == 4 ? Family.IPv4 : Family.IPv6;
    }

    public boolean isUndetermined() {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public InetAddress toInetAddress() {
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toShortString() {
        return toInetAddress().getHostAddress();
    }

    @Override
    public String toString() {
        return toShortString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && Arrays.equals(bytes, ((IpAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int compareTo(IpAddress o) {
        return bytes.length != o.bytes.length ? bytes.length - o.bytes.length
                : Arrays.compareUnsigned(bytes, o.bytes);
    }
}
