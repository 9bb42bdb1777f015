// Stand-in for the controller's packet library (com.hp.util.pkt): the protocol number an IP header
// names.
package com.hp.util.pkt;

public final class IpType {

    public static final IpType UDP = new IpType(17);
    public static final IpType GRE = new IpType(47);

    private final int number;

    private IpType(int number) {
        this.number = number;
    }

    public static IpType valueOf(int number) {
        return number == UDP.number ? UDP : number == GRE.number ? GRE : new IpType(number);
    }

    public int number() {
        return number;
    }

    @Override
    public String toString() {
        return this == UDP ? "UDP" : this == GRE ? "GRE" : Integer.toString(number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpType && ((IpType) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }
}
