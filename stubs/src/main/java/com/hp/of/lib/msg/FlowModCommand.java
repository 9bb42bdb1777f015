// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): flow-mod commands.
package com.hp.of.lib.msg;

public enum FlowModCommand {
    ADD,
    DELETE,
    DELETE_STRICT
}
