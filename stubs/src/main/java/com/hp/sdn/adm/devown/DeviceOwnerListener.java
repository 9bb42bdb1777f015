// Stand-in for the controller's device-ownership service (com.hp.sdn.adm.devown): told of
// ownership changes.
package com.hp.sdn.adm.devown;

public interface DeviceOwnerListener {

    void ownerChanged(DeviceOwnerEvent event);
}
