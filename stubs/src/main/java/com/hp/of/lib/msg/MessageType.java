// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): OpenFlow message types.
package com.hp.of.lib.msg;

public enum MessageType {
    PACKET_IN,
    FLOW_MOD,
    PACKET_OUT
}
