package com.hp.sdn.app.sentinel.snmp;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.util.ip.IpAddress;

import java.util.List;

/** TEMP shape (the SNMP helper writes the real one): the reads and sets made on one switch. */
public interface SnmpDriver {

    String getSysDescr() throws SnmpException;

    SnmpKey getDeviceSecInfo() throws SnmpException;

    boolean isOOBM() throws SnmpException;

    List<VlanInfo> getVlans() throws SnmpException;

    List<VlanInfo> getLcVlans() throws SnmpException;

    boolean checkIfAggregateInstance() throws SnmpException;

    List<Integer> getMemberVlans(DataPathId dpid) throws SnmpException;

    long getSITunnel(IpAddress localIp, long key) throws SnmpException;

    int getControllerVlan(IpAddress switchIp) throws SnmpException;

    void removeSITunnel(IpAddress localIp, int key) throws SnmpException;
}
