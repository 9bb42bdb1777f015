// Stand-in for the controller's packet library (com.hp.util.pkt): an IPv4 header without options
// (its protocol follows from the next layer unless set).
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;

public class Ip implements Protocol {

    private final IpAddress srcAddr;
    private final IpAddress dstAddr;
    private final int tos;
    private final int ident;
    private final int ttl;
    private final IpType type;

    private Ip(Builder b) {
        srcAddr = b.srcAddr;
        dstAddr = b.dstAddr;
        tos = b.tos;
        ident = b.ident;
        ttl = b.ttl;
        type = b.type;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.IP;
    }

    public IpAddress srcAddr() {
        return srcAddr;
    }

    public IpAddress dstAddr() {
        return dstAddr;
    }

    int tos() {
        return tos;
    }

    int ident() {
        return ident;
    }

    int ttl() {
        return ttl;
    }

    /** The protocol set or decoded, or null when it follows from the next layer. */
    public IpType type() {
        return type;
    }

    @Override
    public String toString() {
        return srcAddr + " > " + dstAddr + " proto=" + type + " ttl=" + ttl;
    }

    /** Builds an IPv4 header; the time to live is 64 unless copied. */
    public static class Builder {
        private IpAddress srcAddr;
        private IpAddress dstAddr;
        private int tos;
        private int ident;
        private int ttl = 64;
        private IpType type;

        public Builder() {
        }

        /** Starts from a copy of {@code ip}. */
        public Builder(Ip ip) {
            srcAddr = ip.srcAddr;
            dstAddr = ip.dstAddr;
            tos = ip.tos;
            ident = ip.ident;
            ttl = ip.ttl;
            type = ip.type;
        }

        public Builder srcAddr(IpAddress addr) {
            srcAddr = addr;
            return this;
        }

        public Builder dstAddr(IpAddress addr) {
            dstAddr = addr;
            return this;
        }

        Builder tos(int tos) {
            this.tos = tos;
            return this;
        }

        public Builder ident(int ident) {
            this.ident = ident;
            return this;
        }

        public Builder ttl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder type(IpType type) {
            this.type = type;
            return this;
        }

        public Ip build() {
            return new Ip(this);
        }
    }
}
