// Stand-in for the controller's packet library (com.hp.util.pkt): the protocol layers known here.
package com.hp.util.pkt;

public enum ProtocolId {
    ETHERNET,
    IP,
    UDP,
    GRE,
    DNS,
    UNKNOWN
}
