// Stand-in for the controller's packet library (com.hp.util.pkt): an Ethernet II header (its type
// follows from the next layer).
package com.hp.util.pkt;

import com.hp.util.ip.MacAddress;

public class Ethernet implements Protocol {

    private final MacAddress dstAddr;
    private final MacAddress srcAddr;

    private Ethernet(Builder b) {
        dstAddr = b.dstAddr;
        srcAddr = b.srcAddr;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.ETHERNET;
    }

    public MacAddress dstAddr() {
        return dstAddr;
    }

    public MacAddress srcAddr() {
        return srcAddr;
    }

    /** Builds an Ethernet header. */
    public static class Builder {
        private MacAddress dstAddr;
        private MacAddress srcAddr;

        public Builder() {
        }

        /** Starts from a copy of {@code e}. */
        public Builder(Ethernet e) {
            dstAddr = e.dstAddr;
            srcAddr = e.srcAddr;
        }

        public Builder dstAddr(MacAddress mac) {
            dstAddr = mac;
            return this;
        }

        public Builder srcAddr(MacAddress mac) {
            srcAddr = mac;
            return this;
        }

        public Ethernet build() {
            return new Ethernet(this);
        }
    }
}
