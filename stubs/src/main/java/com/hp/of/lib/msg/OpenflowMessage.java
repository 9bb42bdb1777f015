// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): an OpenFlow message.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

/**
 * Keeps no transaction id or length, unlike OpenFlow message headers.
 */
public abstract class OpenflowMessage {

    private final ProtocolVersion version;
    private final MessageType type;

    OpenflowMessage(ProtocolVersion version, MessageType type) {
        this.version = version;
        this.type = type;
    }

    public ProtocolVersion getVersion() {
        return version;
    }

    public MessageType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " v" + version.toDisplayString();
    }
}
