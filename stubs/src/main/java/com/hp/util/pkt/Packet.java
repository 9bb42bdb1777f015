// Stand-in for the controller's packet library (com.hp.util.pkt): a packet, its protocol layers
// from the outermost in.
package com.hp.util.pkt;

import java.util.List;
import java.util.stream.Collectors;

public class Packet {

    private final List<Protocol> layers;

    public Packet(Protocol... layers) {
        this.layers = List.of(layers);
    }

    /** Whether the packet has a layer of each given protocol. */
    public boolean hasAll(ProtocolId... ids) {
        for (ProtocolId id : ids) {
            if (get(id) == null) {
                return false;
            }
        }
        return true;
    }

    /** Whether the packet has a layer of any of the given protocols. */
    public boolean hasAny(ProtocolId... ids) {
        for (ProtocolId id : ids) {
            if (get(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** The (outermost) layer of the given protocol, or null. */
    public Protocol get(ProtocolId id) {
        return layers.stream().filter(p -> p.id() == id).findFirst().orElse(null);
    }

    /** The layers, one a line. */
    public String toDebugString() {
        return layers.stream().map(p -> p.id() + " " + p).collect(Collectors.joining("\n"));
    }

    List<Protocol> layers() {
        return layers;
    }
}
