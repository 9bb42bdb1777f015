// Stand-in for the controller's device-ownership service (com.hp.sdn.adm.devown): a datapath a
// controller owns, and its switch's address.
package com.hp.sdn.adm.devown;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;

public record OwnerState(DataPathId dataPathId, IpAddress deviceIp) {
}
