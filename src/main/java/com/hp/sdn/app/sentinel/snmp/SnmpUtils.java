package com.hp.sdn.app.sentinel.snmp;

import com.hp.util.ip.IpAddress;
import com.hp.util.snmp.command.SnmpCommandProcessor;
import com.hp.util.snmp.command.SnmpError;

import java.io.IOException;
import java.util.Map;

/**
 * The SNMP objects the application reads and sets on the switches, and the sysName probe that
 * tells whether a set of credentials may read and write a switch.
 * <p>
 * Standard objects:
 * <pre>
 * sysDescr.0                  1.3.6.1.2.1.1.1.0           SNMPv2-MIB
 * sysName.0                   1.3.6.1.2.1.1.5.0           SNMPv2-MIB
 * ipAddressIfIndex.t.n.addr   1.3.6.1.2.1.4.34.1.3        IP-MIB (t: 1 IPv4, 2 IPv6; n: address length)
 * dot1qVlanStatus.tm.vid      1.3.6.1.2.1.17.7.1.4.2.1.6  Q-BRIDGE-MIB, current VLANs
 * dot1qVlanStaticName.vid     1.3.6.1.2.1.17.7.1.4.3.1.1  Q-BRIDGE-MIB, configured VLANs
 * </pre>
 * Switch objects no standard MIB has, under {@link #PRIVATE} (the enterprise number reserved for
 * documentation, RFC 5612), arc 1:
 * <pre>
 * .1.0      oobmIfIndex            INTEGER      ifIndex of the out-of-band management port
 * .2.1.2.i  ofInstanceName         OCTET STRING OpenFlow instance i; "aggregate" is the aggregate instance
 * .2.1.3.i  ofInstanceDatapathId   OCTET STRING its datapath id, "00:00:11:22:33:44:55:66"
 * .2.1.4.i  ofInstanceMemberVlans  OCTET STRING its member VLAN ids, "10,20"
 * .3.1.2.x  ifVlanId               INTEGER      VLAN id of the VLAN interface with ifIndex x
 * .4.1.2.i  siTunnelRemoteAddress  IpAddress    SI GRE tunnel i: the far (controller) end
 * .4.1.3.i  siTunnelKey            INTEGER      its GRE key
 * .4.1.4.i  siTunnelStatus         RowStatus    createAndGo(4) creates it, destroy(6) removes it
 * </pre>
 */
public final class SnmpUtils {

    public static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
    public static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    public static final String IP_ADDRESS_IF_INDEX = "1.3.6.1.2.1.4.34.1.3";
    public static final String VLAN_STATUS = "1.3.6.1.2.1.17.7.1.4.2.1.6";
    public static final String VLAN_STATIC_NAME = "1.3.6.1.2.1.17.7.1.4.3.1.1";

    public static final String PRIVATE = "1.3.6.1.4.1.32473.1";
    public static final String OOBM_IF_INDEX = PRIVATE + ".1.0";
    public static final String OF_INSTANCE_NAME = PRIVATE + ".2.1.2";
    public static final String OF_INSTANCE_DPID = PRIVATE + ".2.1.3";
    public static final String OF_INSTANCE_MEMBER_VLANS = PRIVATE + ".2.1.4";
    public static final String IF_VLAN_ID = PRIVATE + ".3.1.2";
    public static final String SI_TUNNEL_REMOTE = PRIVATE + ".4.1.2";
    public static final String SI_TUNNEL_KEY = PRIVATE + ".4.1.3";
    public static final String SI_TUNNEL_STATUS = PRIVATE + ".4.1.4";

    /** Name of the aggregate OpenFlow instance. */
    public static final String AGGREGATE_INSTANCE = "aggregate";
    /** RowStatus values. */
    public static final int CREATE_AND_GO = 4, DESTROY = 6;

    private SnmpUtils() {
    }

    /** The ipAddressIfIndex instance of an address. */
    public static String ipAddressIfIndex(IpAddress ip) {
        StringBuilder sb = new StringBuilder(IP_ADDRESS_IF_INDEX)
                .append(ip.getFamily() == IpAddress.Family.IPv4 ? ".1." : ".2.").append(ip.toByteArray().length);
        for (byte b : ip.toByteArray()) {
            sb.append('.').append(b & 0xff);
        }
        return sb.toString();
    }

    /** The switch's sysName. */
    public static String getSysName(SnmpCommandProcessor scp, int timeout) throws SnmpException, IOException {
        Object name = scp.get(SYS_NAME, timeout);
        if (name == null) {
            throw new SnmpException(SnmpError.NO_SUCH_OBJECT);
        }
        return (String) name;
    }

    /** Sets the switch's sysName. */
    public static void setSysName(String name, SnmpCommandProcessor scp, int timeout) throws IOException {
        scp.set(Map.of(SYS_NAME, name), timeout);
    }
}
