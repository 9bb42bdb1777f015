// Stand-in for the controller's OpenFlow library (com.hp.of.lib.dt): what the controller knows of
// a connected datapath (its id, negotiated version, switch address and descriptions).
package com.hp.of.lib.dt;

import com.hp.of.lib.ProtocolVersion;
import com.hp.util.ip.IpAddress;

public record DataPathInfo(DataPathId dpid, ProtocolVersion negotiated, IpAddress remoteAddress,
                           String manufacturerDescription, String hardwareDescription,
                           String softwareDescription, String serialNumber, String deviceTypeName) {
}
