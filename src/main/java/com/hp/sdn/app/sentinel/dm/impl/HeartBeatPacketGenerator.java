package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.sdn.app.sentinel.model.GRETunnel;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.sdn.app.sentinel.net.HeartBeatPayload;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Gre;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.IpType;

/**
 * Builds the outer headers of a tunnel heartbeat. The addresses are reversed: the Ethernet source
 * is the next hop and the IP source is the remote end, so the frame looks like traffic arriving
 * from the switch towards the local endpoint.
 */
public class HeartBeatPacketGenerator {

    // time to live for IP Packet
    private static final int ttl = 127;

    // identification number
    private static final int identfication = 1234;

    // protocol type
    private static final EthernetType GRE_PROTO = EthernetType.valueOf( 0x6558 );

    /**
     * Creates GRE packet
     *
     * @param tunnel tunnel to build the packet for
     * @param localMac - mac address of the DP
     * @param nhMac - Next hop mac address
     * @return
     *      gre packet.
     */
    public static GREPacket createGREPacket( Tunnel tunnel, MacAddress localMac, MacAddress nhMac ) {

        IpAddress remoteIp = tunnel.remoteIp();
        IpAddress localIp = tunnel.localIp();
        int greKey = tunnel.key();

        // The outer EtherType follows the remote address family, so the local address must be in
        // the same family.
        EthernetType type = (remoteIp.getFamily().equals( IpAddress.Family.IPv4)) ?
                                EthernetType.IPv4 : EthernetType.IPv6;

        Ethernet outerEth = new Ethernet.Builder()
                .srcAddr( nhMac )
                .dstAddr( localMac )
                .type( type )
                .build();

        Ip outerIp = new Ip.Builder()
                .srcAddr( remoteIp )
                .dstAddr( localIp )
                .ttl( ttl )
                .ident( identfication )
                .type( IpType.GRE )
                .build();

        Gre gre = new Gre.Builder().protoType( GRE_PROTO ).key( greKey ).build();

        // The payload is null: only the headers are built here, and the heartbeat payload is made
        // separately.
        GREPacket greHdrs = new GREPacket( outerEth, outerIp, gre, null );

        return greHdrs;
    }

    /**
     * Creates Heart-Beat payload.
     *
     * @param localMac - mac address of the DP
     * @param tunnel tunnel object
     * @return
     *      heartbeat payload.
     */
    public static HeartBeatPayload createHeartBeatPayload(MacAddress localMac,
                                                          GRETunnel tunnel) {

        return HeartBeatPayload.getHeartBeatPacket(tunnel, localMac);
    }
}
