/*
 * Builds the description of a datapath that the caller identifies as H3C. Model and firmware come
 * from the controller's hardware and software descriptions. Fail and virtualization modes are
 * fixed to UNKNOWN, the current mode to OpenFlow inspection, and the supported set to inspect and
 * normal modes over the OpenFlow channel. Only device security info and the VLAN list are read
 * from the switch over SNMP.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.model.DpInfo;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedChannels;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedModes;
import com.hp.sdn.app.sentinel.model.dt.FailureMode;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.ip.IpAddress;

import java.util.List;

public class H3CDeviceConfigStrategy implements DeviceConfigStrategy {

	@Override
	public DeviceVendor vendor() {
		return DeviceVendor.H3C;
	}

	@Override
	public DpInfo configure(DataPathInfo dpi, SnmpService snmpSvc,
			ControllerService cs, ApplicationContext appCtx)
			throws SnmpException {
		DpInfo di = new DpInfo();
		IpAddress remoteIp = dpi.remoteAddress();

		di.setVendor("HP");
		di.setModel(dpi.hardwareDescription());
		di.setFirmwareVersion(dpi.softwareDescription());
		di.setFailMode(FailureMode.UNKNOWN);
		di.setVirtMode(VirtualizationMode.UNKNOWN);
		di.setCurrentMode(DataPathCurrentMode.INSPECTING_OF);

		di.addSupportedModes(DataPathSupportedModes.INSPECT);
		di.addSupportedModes(DataPathSupportedModes.NORMAL);
		di.addSupportedChannels(DataPathSupportedChannels.OPEN_FLOW);

		// The driver is looked up by the switch's remote address, so the SNMP reads below target
		// the device this datapath connected from.
		SnmpDriver drv = snmpSvc.getDriver(remoteIp, true);
		
		di.setDevSecInfo(drv.getDeviceSecInfo());
		
		di.addVlans(getVlans(drv));
		return di;
	}
	
	/**
	 * Returns every VLAN the driver reports, unfiltered; unlike the HP strategy, there is no
	 * narrowing by DPID or member VLANs.
	 */
	private List<VlanInfo> getVlans( SnmpDriver sdrv) throws SnmpException {
		return sdrv.getVlans();
	}

}
