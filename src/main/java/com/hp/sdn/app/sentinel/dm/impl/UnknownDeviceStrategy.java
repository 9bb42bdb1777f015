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

/**
 * Fallback configuration for datapaths of an unrecognized vendor. It fills a DpInfo only from the
 * datapath's OpenFlow descriptions and queries nothing over SNMP. Failure and virtualization modes
 * are UNKNOWN, the current mode starts as NORMAL, INSPECT and NORMAL modes are supported over the
 * OpenFlow channel only, and a single placeholder VLAN is listed.
 */
class UnknownDeviceStrategy implements DeviceConfigStrategy {
    /**
     * Fixed placeholder VLAN id paired with UNKNOWN_VLAN_STR; every device configured by this
     * strategy reports this same single VLAN.
     */
    private static final int UNKNOWN_VLAN_ID = 4097;
    private static final String UNKNOWN_VLAN_STR = "UNKNOWN_VLAN";

    public UnknownDeviceStrategy() {
    }

    @Override
    public DpInfo configure(DataPathInfo dpi, SnmpService snmpSvc, ControllerService cs, ApplicationContext appCtx)
            throws SnmpException {

        DpInfo di = new DpInfo();
        di.setVendor(dpi.manufacturerDescription());
        di.setModel(dpi.hardwareDescription());
        di.setFirmwareVersion(dpi.softwareDescription());

        di.setFailMode(FailureMode.UNKNOWN);
        di.setVirtMode(VirtualizationMode.UNKNOWN);
        di.setCurrentMode(DataPathCurrentMode.NORMAL);

        di.addSupportedModes(DataPathSupportedModes.INSPECT);
        di.addSupportedModes(DataPathSupportedModes.NORMAL);

        di.addSupportedChannels(DataPathSupportedChannels.OPEN_FLOW);

        // Passing nulls is harmless because getVlans never reads its arguments.
        di.addVlans(getVlans(null, null, null));

        return di;

    }

    /**
     * Builds a new one-element list on each call, holding only the placeholder VLAN.
     */
    private List<VlanInfo> getVlans(SnmpDriver sdrv, VirtualizationMode vmode, DataPathId dpid)
            throws SnmpException {

        List<VlanInfo> vilist = new ArrayList<>(1);
        VlanInfo vinfo = new VlanInfo(UNKNOWN_VLAN_ID, UNKNOWN_VLAN_STR);
        vilist.add(vinfo);

        return vilist;
    }

    @Override
    public DeviceVendor vendor() {

        return DeviceVendor.UNKNOWN;
    }
}
