// Stand-in for the controller's packet-in listener interface (com.hp.of.ctl.pkt): told of each
// packet-in, in its message context.
package com.hp.of.ctl.pkt;

public interface PacketInListener {

    void event(MessageContext context);
}
