// Stand-in for the controller's OpenFlow core (com.hp.of.ctl): a message received from a
// datapath.
package com.hp.of.ctl;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OpenflowMessage;

public record MessageEvent(DataPathId dpid, ProtocolVersion negotiated, OpenflowMessage msg) {
}
