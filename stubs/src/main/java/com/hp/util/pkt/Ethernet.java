// Stand-in for the controller's packet library (com.hp.util.pkt): an Ethernet II header with an
// optional 802.1Q VLAN tag (its type follows from the next layer unless set).
package com.hp.util.pkt;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;

public class Ethernet implements Protocol {

    private final MacAddress dstAddr;
    private final MacAddress srcAddr;
    private final VlanId vlanId;
    private final EthernetType type;

    private Ethernet(Builder b) {
        dstAddr = b.dstAddr;
        srcAddr = b.srcAddr;
        vlanId = b.vlanId;
        type = b.type;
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

    /** The VLAN of the tag, or null for an untagged frame. */
    public VlanId vlanId() {
        return vlanId;
    }

    /** The type set or decoded, or null when it follows from the next layer. */
    public EthernetType type() {
        return type;
    }

    @Override
    public String toString() {
        return srcAddr + " > " + dstAddr + " vlan=" + vlanId + " type=" + type;
    }

    /** Builds an Ethernet header. */
    public static class Builder {
        private MacAddress dstAddr;
        private MacAddress srcAddr;
        private VlanId vlanId;
        private EthernetType type;

        public Builder() {
        }

        /** Starts from a copy of {@code e}. */
        public Builder(Ethernet e) {
            dstAddr = e.dstAddr;
            srcAddr = e.srcAddr;
            vlanId = e.vlanId;
            type = e.type;
        }

        public Builder dstAddr(MacAddress mac) {
            dstAddr = mac;
            return this;
        }

        public Builder srcAddr(MacAddress mac) {
            srcAddr = mac;
            return this;
        }

        public Builder vlanId(VlanId vid) {
            vlanId = vid;
            return this;
        }

        public Builder type(EthernetType type) {
            this.type = type;
            return this;
        }

        public Ethernet build() {
            return new Ethernet(this);
        }
    }
}
