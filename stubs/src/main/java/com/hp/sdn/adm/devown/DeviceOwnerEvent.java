// Stand-in for the controller's device-ownership service (com.hp.sdn.adm.devown): this controller
// gained or lost ownership of a datapath.
package com.hp.sdn.adm.devown;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;

public record DeviceOwnerEvent(Type type, DataPathId dataPathId, IpAddress deviceIp) {

    /** Ownership gained or lost. */
    public enum Type { OWNERSHIP_ACQUIRED, OWNERSHIP_LOST }
}
