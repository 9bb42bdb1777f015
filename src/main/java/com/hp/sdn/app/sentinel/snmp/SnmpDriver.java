package com.hp.sdn.app.sentinel.snmp;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.util.ip.IpAddress;

import java.util.List;

/**
 * The reads and sets the application makes on one switch over SNMP, with the credentials found
 * for it. The objects are listed in {@link SnmpUtils}.
 */
public interface SnmpDriver {

    /** The switch's sysDescr. */
    String getSysDescr() throws SnmpException;

    /** The credentials this driver uses. */
    SnmpKey getDeviceSecInfo() throws SnmpException;

    /** Whether the switch is reached through its out-of-band management port. */
    boolean isOOBM() throws SnmpException;

    /** The switch's configured VLANs. */
    List<VlanInfo> getVlans() throws SnmpException;

    /** The VLANs currently active on the switch (controllers without VLAN configuration). */
    List<VlanInfo> getLcVlans() throws SnmpException;

    /** Whether the switch runs the aggregate OpenFlow instance. */
    boolean checkIfAggregateInstance() throws SnmpException;

    /** The member VLAN ids of the OpenFlow instance of a datapath; empty when none has it. */
    List<Integer> getMemberVlans(DataPathId dpid) throws SnmpException;

    /**
     * The index of the switch's SI GRE tunnel to {@code localIp} with GRE key {@code key},
     * created when the switch has none.
     */
    long getSITunnel(IpAddress localIp, long key) throws SnmpException;

    /** Removes the switch's SI GRE tunnel to {@code localIp} with {@code key}; false when it has none. */
    boolean removeSITunnel(IpAddress localIp, int key) throws SnmpException;

    /** The id of the VLAN that holds the switch's address {@code ip}. */
    int getControllerVlan(IpAddress ip) throws SnmpException;

    /** Ends the driver's use; later requests fail. */
    void stop();
}
