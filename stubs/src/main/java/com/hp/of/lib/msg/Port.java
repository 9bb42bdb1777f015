// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): the reserved port numbers
// (OpenFlow 1.3 values; the library maps them for 1.0).
package com.hp.of.lib.msg;

import com.hp.util.ip.BigPortNumber;

public final class Port {

    /** The switch's normal L2/L3 processing. */
    public static final BigPortNumber NORMAL = BigPortNumber.valueOf(0xfffffffaL);
    /** The controller. */
    public static final BigPortNumber CONTROLLER = BigPortNumber.valueOf(0xfffffffdL);
    /** Any port (wildcard in deletes and statistics). */
    public static final BigPortNumber ANY = BigPortNumber.valueOf(0xffffffffL);
    /** No port (OpenFlow 1.0's name for the same value). */
    public static final BigPortNumber NONE = ANY;

    private Port() {
    }
}
