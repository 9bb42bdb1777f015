// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): flow-mod flags.
package com.hp.of.lib.msg;

public enum FlowModFlag {
    SEND_FLOW_REM
}
