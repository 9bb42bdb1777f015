// Stand-in for the controller's OpenFlow library (com.hp.of.lib): the OpenFlow versions a
// datapath can negotiate.
package com.hp.of.lib;

public enum ProtocolVersion {
    V_1_0("1.0"),
    V_1_3("1.3");

    private final String display;

    ProtocolVersion(String display) {
        this.display = display;
    }

    /** "1.0" or "1.3". */
    public String toDisplayString() {
        return display;
    }

    /** Parses the display form ("1.3") or the constant's name ("V_1_3"). */
    public static ProtocolVersion fromString(String s) {
        for (ProtocolVersion pv : values()) {
            if (pv.display.equals(s) || pv.name().equals(s)) {
                return pv;
            }
        }
        throw new IllegalArgumentException("Unknown OpenFlow version: " + s);
    }
}
