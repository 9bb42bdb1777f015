// Stand-in for the controller's OpenFlow library (com.hp.of.lib.match): the basic (OXM
// OpenFlow-basic class) match fields, each with the type of value it takes.
package com.hp.of.lib.match;

import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

public enum OxmBasicFieldType implements OxmFieldType {
    ETH_TYPE(EthernetType.class),
    VLAN_VID(VlanId.class),
    VLAN_PCP(Integer.class),
    IP_DSCP(Integer.class),
    IP_PROTO(IpProtocol.class),
    IPV4_SRC(IpAddress.class),
    IPV4_DST(IpAddress.class),
    UDP_DST(PortNumber.class);

    final Class<?> valueType;

    OxmBasicFieldType(Class<?> valueType) {
        this.valueType = valueType;
    }
}
