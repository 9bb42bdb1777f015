// Stand-in for the controller's packet library (com.hp.util.pkt): one protocol layer of a packet.
package com.hp.util.pkt;

public interface Protocol {

    ProtocolId id();
}
