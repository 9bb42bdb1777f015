/*
 * Builds the device description for an Aruba legacy datapath from its OpenFlow description data
 * and VLANs read over SNMP. configure fills in fixed failure, virtualization, mode and channel
 * values and records the datapath's MAC in the shared cached repository. It then asks the SNMP
 * driver for the device's VLANs, and falls back to one placeholder VLAN when none come back.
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

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AurbaLcDeviceConfigStartegy.
 * This class will contain methods required to configure Aruba Legacy Devices.
 */
class AurbaLcDeviceConfigStartegy implements DeviceConfigStrategy {
	
	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(AurbaLcDeviceConfigStartegy.class.getName());

	
	/** Constant for Unknown VLAN ID */
	private static final int UNKNOWN_VLAN_ID = 4097;
	
	
	/** Constant for Unknown VLAN string */
	private static final String UNKNOWN_VLAN_STR = "UNKNOWN_VLAN";
	
	
	/** The repo. */
	private static final CachedRepository repo = CachedRepository.getInstance();
	
	
	@Override
	public DeviceVendor vendor() {
		// The strategy is keyed under the HP vendor; this is separate from the ArubaLC vendor
		// string that configure writes into the DpInfo.
		return DeviceVendor.HP;
	}
	
	
	@Override
	public DpInfo configure(DataPathInfo dpi, SnmpService snmpSvc, 
							ControllerService cs, ApplicationContext appCtx) throws SnmpException {
		DpInfo di = new DpInfo();
		di.setVendor("ArubaLC");
		di.setModel(dpi.hardwareDescription());
		// As a side effect, the MAC part of the datapath id is recorded among the repository's
		// legacy device MACs, before any SNMP call can fail.
		repo.addLcDeviceMac(dpi.dpid().getMacAddress());
		di.setFirmwareVersion(dpi.softwareDescription());
		di.setFailMode(FailureMode.UNKNOWN);
		di.setVirtMode(VirtualizationMode.UNKNOWN);
		di.setCurrentMode(DataPathCurrentMode.INSPECTING_OF);
		di.addSupportedModes(DataPathSupportedModes.INSPECT);
		di.addSupportedModes(DataPathSupportedModes.NORMAL);
		di.addSupportedChannels(DataPathSupportedChannels.OPEN_FLOW);
		
		// Get VLAN Id info.
		IpAddress remoteIp = dpi.remoteAddress();
		// An SnmpException from getting the driver or from reading VLANs goes to the caller, so no
		// DpInfo is returned on failure.
		SnmpDriver sdrv = snmpSvc.getDriver(remoteIp, true);
        di.addVlans(getVlans(sdrv));
        
		return di;
	}
	
	
	private List<VlanInfo> getVlans(SnmpDriver sdrv) throws SnmpException {
		List<VlanInfo> vilist = sdrv.getLcVlans();
		// A null list and an empty list are both treated as no VLAN data.
		if(vilist != null && vilist.size() > 0) {
			return vilist;
		}
		/*
		 *  We haven't received any VLAN info from the driver.
		 *  Hence lets set the VLan to Unknown.
		 */
		vilist = new ArrayList<VlanInfo>(1);
		// 4097 lies above the 12-bit VLAN ID maximum of 4095, so the placeholder cannot match a
		// real VLAN.
		VlanInfo vinfo = new VlanInfo(UNKNOWN_VLAN_ID, UNKNOWN_VLAN_STR);
		vilist.add(vinfo);
		return vilist;
	}
	
	
}
