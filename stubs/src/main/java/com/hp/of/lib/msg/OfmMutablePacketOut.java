// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): a PACKET_OUT message being
// built.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.util.ip.BigPortNumber;

public class OfmMutablePacketOut extends OfmPacketOut {

    OfmMutablePacketOut(ProtocolVersion pv) {
        super(pv);
    }

    public OfmMutablePacketOut bufferId(BufferId bufferId) {
        this.bufferId = bufferId;
        return this;
    }

    public OfmMutablePacketOut inPort(BigPortNumber inPort) {
        this.inPort = inPort;
        return this;
    }

    public OfmMutablePacketOut addAction(Action action) {
        actions.add(action);
        return this;
    }

    public OfmMutablePacketOut data(byte[] data) {
        this.data = data.clone();
        return this;
    }

    /**
     * Unlike the library, the builder stays writable after this call; library mutables become
     * unwritable once made immutable.
     */
    public OpenflowMessage toImmutable() {
        return new OfmPacketOut(this);
    }
}
