/*
 * Builds the datapath record for an OVS switch without any SNMP query. Vendor, model and firmware
 * come from the OpenFlow DataPathInfo, and fail and virtualization modes are left UNKNOWN. The
 * datapath starts in OF inspection, with INSPECT and NORMAL as its supported modes and OpenFlow as
 * its channel. VLANs are not read, and one fixed placeholder VLAN is reported in their place.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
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

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State-less class to configure and register an OVS switch.
 *
 */
class OvsDeviceConfigStartegy implements DeviceConfigStrategy{

    private static final Logger logger
            = LoggerFactory.getLogger(OvsDeviceConfigStartegy.class.getName());
    /**
     * 4097 is outside the 12-bit VLAN ID range of 0 to 4095, so this entry cannot equal a real
     * VLAN.
     */
    private static final int UNKNOWN_VLAN_ID = 4097;
    private static final String UNKNOWN_VLAN_STR = "UNKNOWN_VLAN";

    @Override
    public DeviceVendor vendor() {
       return DeviceVendor.NICIRA;
    }
   
    @Override
    public DpInfo configure(DataPathInfo dpi, SnmpService snmpSvc, ControllerService cs, ApplicationContext appCtx)
                throws SnmpException {
        DpInfo di = new DpInfo();
        di.setVendor("NICIRA");
        di.setModel(dpi.hardwareDescription());
        di.setFirmwareVersion(dpi.softwareDescription());
        di.setFailMode(FailureMode.UNKNOWN); //fail mode is not queried
        di.setVirtMode(VirtualizationMode.UNKNOWN); //inital mode is unknown
        // INSPECTING_OF is the mode that OFThrottleBroker checks before it starts OF packet rate
        // monitoring of a datapath.
        di.setCurrentMode(DataPathCurrentMode.INSPECTING_OF); // the data path is put to OF inspection mode
        di.addSupportedModes(DataPathSupportedModes.INSPECT);
        di.addSupportedModes(DataPathSupportedModes.NORMAL);
        di.addSupportedChannels(DataPathSupportedChannels.OPEN_FLOW);
        di.addVlans(getVlans(null, null, null)); //not querying the vlans for OVS, a single unknown vlan is reported
        return di;
    }

    /**
     * Returns a new list holding exactly one VlanInfo (4097, UNKNOWN_VLAN) whatever arguments are
     * passed, which is why configure can pass nulls. The capacity of 1 matches that size.
     */
    private List<VlanInfo> getVlans(SnmpDriver sdrv, VirtualizationMode vmode, DataPathId dpid) throws SnmpException {
        List<VlanInfo> vilist = new ArrayList<VlanInfo>(1);
        VlanInfo vinfo = new VlanInfo(UNKNOWN_VLAN_ID, UNKNOWN_VLAN_STR);
        vilist.add(vinfo);
        return vilist;
    }
}
