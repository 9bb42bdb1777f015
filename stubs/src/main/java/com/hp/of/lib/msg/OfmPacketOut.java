// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): an immutable PACKET_OUT
// message. Equal when every field is equal.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.instr.Action;
import com.hp.util.ip.BigPortNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class OfmPacketOut extends OpenflowMessage {

    BufferId bufferId;
    BigPortNumber inPort;
    final List<Action> actions = new ArrayList<>();
    byte[] data;

    OfmPacketOut(ProtocolVersion pv) {
        super(pv, MessageType.PACKET_OUT);
    }

    OfmPacketOut(OfmPacketOut o) {
        this(o.getVersion());
        bufferId = o.bufferId;
        inPort = o.inPort;
        actions.addAll(o.actions);
        data = o.data == null ? null : o.data.clone();
    }

    @Override
    public String toString() {
        return super.toString() + " buffer=" + bufferId + " inPort=" + inPort + " actions=" + actions
                + " data=" + (data == null ? 0 : data.length) + "B";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OfmPacketOut)) {
            return false;
        }
        OfmPacketOut p = (OfmPacketOut) o;
        return getVersion() == p.getVersion() && Objects.equals(bufferId, p.bufferId)
                && Objects.equals(inPort, p.inPort) && actions.equals(p.actions) && Arrays.equals(data, p.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getVersion(), inPort, actions);
    }
}
