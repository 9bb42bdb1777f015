// Stand-in for the controller's packet library (com.hp.util.pkt): bytes that are not decoded
// further (an unknown payload, or the payload of a GRE layer).
package com.hp.util.pkt;

public class UnknownProtocol implements Protocol {

    private final byte[] data;

    public UnknownProtocol(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.UNKNOWN;
    }

    public byte[] data() {
        return data.clone();
    }

    @Override
    public String toString() {
        return data.length + " bytes";
    }
}
