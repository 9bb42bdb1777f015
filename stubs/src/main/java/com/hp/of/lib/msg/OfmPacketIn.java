// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): a PACKET_IN message, a
// frame a switch sends to the controller (whole, not buffered).
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.BigPortNumber;

public class OfmPacketIn extends OpenflowMessage {

    private final BigPortNumber inPort;
    private final byte[] data;

    public OfmPacketIn(ProtocolVersion pv, BigPortNumber inPort, byte[] data) {
        super(pv, MessageType.PACKET_IN);
        this.inPort = inPort;
        this.data = data.clone();
    }

    /** The switch port the frame arrived on. */
    public BigPortNumber getInPort() {
        return inPort;
    }

    /** The frame. */
    public byte[] getData() {
        return data.clone();
    }

    @Override
    public String toString() {
        return super.toString() + " inPort=" + inPort + " data=" + data.length + "B";
    }
}
