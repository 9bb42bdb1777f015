/*
 * Defines one vendor's device configuration: vendor() names the vendor it serves, and configure
 * sets up one datapath and returns the DpInfo that DeviceConfigHandler posts.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.model.DpInfo;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

public interface DeviceConfigStrategy {

    public DeviceVendor vendor();

    /**
     * A SnmpException thrown here makes DeviceConfigHandler queue the datapath for recovery.
     */
    public DpInfo configure(DataPathInfo dpInfo, SnmpService snmpSvc, ControllerService cs, ApplicationContext appCtx) throws SnmpException;
}
