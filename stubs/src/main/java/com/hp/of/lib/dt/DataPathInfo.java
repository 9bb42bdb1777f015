// Stand-in for the controller's OpenFlow library (com.hp.of.lib.dt): what the controller knows
// of a connected datapath. Smallest form, for SnmpDriverManager's field type; the controller
// stand-in's full version replaces it.
package com.hp.of.lib.dt;

public interface DataPathInfo {
}
