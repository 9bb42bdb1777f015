// Stand-in for the controller's utility library (com.hp.util.ip): an Ethernet frame type.
package com.hp.util.ip;

public final class EthernetType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final EthernetType IPv4 = new EthernetType(0x0800);
    public static final EthernetType IPv6 = new EthernetType(0x86dd);

    private final int type;

    private EthernetType(int type) {
        this.type = type;
    }

    public static EthernetType valueOf(int type) {
        if (type < 0 || type > 0xffff) {
            throw new IllegalArgumentException("Bad Ethernet type " + type);
        }
        return type == IPv4.type ? IPv4 : type == IPv6.type ? IPv6 : new EthernetType(type);
    }

    public int toInt() {
        return type;
    }

    @Override
    public String toString() {
        return this.equals(IPv4) ? "IPv4" : this.equals(IPv6) ? "IPv6" : String.format("0x%04x", type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EthernetType && ((EthernetType) o).type == type;
    }

    @Override
    public int hashCode() {
        return type;
    }
}
