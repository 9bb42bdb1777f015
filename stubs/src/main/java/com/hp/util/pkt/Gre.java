// Stand-in for the controller's packet library (com.hp.util.pkt): a GRE header (RFC 2890) with
// the type of its payload and an optional key; no checksum or sequence number is written.
package com.hp.util.pkt;

import com.hp.util.ip.EthernetType;

public class Gre implements Protocol {

    private final EthernetType protoType;
    private final Integer key;

    private Gre(Builder b) {
        protoType = b.protoType;
        key = b.key;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.GRE;
    }

    public EthernetType protoType() {
        return protoType;
    }

    /** The key, or null when the header has none. */
    public Integer key() {
        return key;
    }

    @Override
    public String toString() {
        return "proto=" + protoType + " key=" + key;
    }

    /** Builds a GRE header. */
    public static class Builder {
        private EthernetType protoType;
        private Integer key;

        public Builder protoType(EthernetType type) {
            protoType = type;
            return this;
        }

        public Builder key(int key) {
            this.key = key;
            return this;
        }

        public Gre build() {
            return new Gre(this);
        }
    }
}
