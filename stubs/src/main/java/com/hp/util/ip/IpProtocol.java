// Stand-in for the controller's utility library (com.hp.util.ip): an IP protocol number.
package com.hp.util.ip;

public final class IpProtocol implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final IpProtocol UDP = new IpProtocol(17);

    private final int number;

    private IpProtocol(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number == UDP.number ? "UDP" : Integer.toString(number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpProtocol && ((IpProtocol) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }
}
