// Stand-in for the controller's packet library (com.hp.util.pkt): a UDP header.
package com.hp.util.pkt;

import com.hp.util.ip.PortNumber;

public class Udp implements Protocol {

    private final PortNumber srcPort;
    private final PortNumber dstPort;

    private Udp(Builder b) {
        srcPort = b.srcPort;
        dstPort = b.dstPort;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.UDP;
    }

    public PortNumber srcPort() {
        return srcPort;
    }

    public PortNumber dstPort() {
        return dstPort;
    }

    @Override
    public String toString() {
        return srcPort + " > " + dstPort;
    }

    /** Builds a UDP header. */
    public static class Builder {
        private PortNumber srcPort;
        private PortNumber dstPort;

        public Builder() {
        }

        /** Starts from a copy of {@code udp}. */
        public Builder(Udp udp) {
            srcPort = udp.srcPort;
            dstPort = udp.dstPort;
        }

        public Builder srcPort(PortNumber port) {
            srcPort = port;
            return this;
        }

        public Builder dstPort(PortNumber port) {
            dstPort = port;
            return this;
        }

        public Udp build() {
            return new Udp(this);
        }
    }
}
