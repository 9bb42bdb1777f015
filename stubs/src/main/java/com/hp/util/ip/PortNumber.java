// Stand-in for the controller's utility library (com.hp.util.ip): a 16-bit TCP/UDP port number.
package com.hp.util.ip;

public final class PortNumber implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final int port;

    private PortNumber(int port) {
        this.port = port;
    }

    public static PortNumber valueOf(int port) {
        if (port < 0 || port > 0xffff) {
            throw new IllegalArgumentException("Bad port number " + port);
        }
        return new PortNumber(port);
    }

    public int toInt() {
        return port;
    }

    @Override
    public String toString() {
        return Integer.toString(port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortNumber && ((PortNumber) o).port == port;
    }

    @Override
    public int hashCode() {
        return port;
    }
}
