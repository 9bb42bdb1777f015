// Stand-in for the controller's utility library (com.hp.util.ip): a 32-bit switch port number.
package com.hp.util.ip;

public final class BigPortNumber implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long port;

    private BigPortNumber(long port) {
        this.port = port;
    }

    public static BigPortNumber valueOf(long port) {
        if (port < 0 || port > 0xffffffffL) {
            throw new IllegalArgumentException("Bad port number " + port);
        }
        return new BigPortNumber(port);
    }

    public long toLong() {
        return port;
    }

    @Override
    public String toString() {
        return Long.toString(port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BigPortNumber && ((BigPortNumber) o).port == port;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(port);
    }
}
