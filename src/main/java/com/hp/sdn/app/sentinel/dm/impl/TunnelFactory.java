/*
 * Builds a GRETunnel description for one switch from SNMP queries. It first asks for the SI tunnel
 * index using the local IP and a fixed key, then for the switch's controller VLAN. Failure of the
 * tunnel query is fatal, while a failed VLAN query is logged and recorded as -1.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.sdn.app.sentinel.model.GRETunnel;
import com.hp.sdn.app.sentinel.snmp.ConfigError;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.util.ip.IpAddress;
import com.hp.util.snmp.command.SnmpError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelFactory {

    private static final Logger logger = LoggerFactory.getLogger(TunnelFactory.class.getName());

    private final IpAddress localIp;
    private final IpAddress remoteIp;
    private final FirmwareRelease fw;
    /**
     * Fixed key sent to the driver and stored in the tunnel; the value fits an int, so the cast at
     * construction keeps it unchanged.
     */
    private static final long key = 0xcafe;
    private final SnmpDriver sdrv;

    public TunnelFactory(IpAddress localIp, IpAddress remoteIp, FirmwareRelease fw, SnmpDriver sdrv) {
        this.localIp = localIp;
        this.remoteIp = remoteIp;
        this.fw = fw;
        this.sdrv = sdrv;
    }


    /**
    * This utility function is used to create GreTunnel on device with given IP Address
    *
    */
    public GRETunnel getGRETunnel() throws SnmpException{

        long index = 0;
        int ctrlVlan = -1;
        try {
            // A RESPONSE_PDU_ERROR gets a short log line and any other failure is logged with its
            // stack trace; both are tagged SI_Tunnel_Config_Failed and rethrown.
            index = sdrv.getSITunnel(localIp, key);
        }catch(SnmpException ex) {
            SnmpError e = ex.getError();
            if(null != e && e == SnmpError.RESPONSE_PDU_ERROR) {
                logger.error("Error creating SI tunnel on device [{}]",remoteIp);
            } else {
                logger.error("Exception occurred while creating SI tunnel ", ex);
            }
            ex.setConfigError(ConfigError.SI_Tunnel_Config_Failed);
            throw ex;
        }

        try {
            // A failure here is not fatal: the tunnel is still built with ctrlVlan -1.
            ctrlVlan = sdrv.getControllerVlan(remoteIp);
        } catch (SnmpException ex) {
            logger.error("Not able to find Controller interface for switch [{}]",remoteIp);
            ctrlVlan = -1;
        }

        return new GRETunnel(localIp, remoteIp, (int)key, index, ctrlVlan);
    }

    public FirmwareRelease getFw() {
        return fw;
    }
}
