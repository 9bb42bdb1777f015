package com.hp.sdn.app.sentinel.net;

import com.hp.sdn.app.sentinel.model.GRETunnel;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.UnknownProtocol;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * A heartbeat sent through a service-insertion tunnel, which the switch loops back through the
 * same tunnel. It travels as the tunnelled Ethernet frame: to and from the controller NIC's MAC, on
 * the switch's controller VLAN, with the local experimental EtherType 0x88B5 (so it never reads as
 * IP or DNS), and this body, big-endian:
 * <pre>
 * 1 byte         length n of the switch address (4 or 16)
 * n bytes        switch address
 * 8 bytes        tunnel index (the switch's GRE tunnel it is sent into)
 * 8 bytes        remote tunnel index (the tunnel it comes back on)
 * 8 bytes        sequence number
 * 8 bytes        last sequence number answered
 * </pre>
 * A reply equals the heartbeat it answers whatever their sequence numbers: equality and hash code
 * cover the switch address and the two tunnel indexes only.
 */
public class HeartBeatPayload {

    static final EthernetType TYPE = EthernetType.valueOf(0x88B5);

    private final MacAddress mac;
    private final int vlan;
    private final IpAddress switchIp;
    private final long tunnelIndex;
    private final long remoteTunnelIndex;
    private volatile long seqNumber;
    private volatile long lastSeqNumber;

    private HeartBeatPayload(MacAddress mac, int vlan, IpAddress switchIp, long tunnelIndex, long remoteTunnelIndex) {
        this.mac = mac;
        this.vlan = vlan;
        this.switchIp = switchIp;
        this.tunnelIndex = tunnelIndex;
        this.remoteTunnelIndex = remoteTunnelIndex;
    }

    /** The first heartbeat (sequence number 0) of a tunnel, from the NIC with MAC {@code localMac}. */
    public static HeartBeatPayload getHeartBeatPacket(GRETunnel tunnel, MacAddress localMac) {
        return new HeartBeatPayload(localMac, tunnel.getControllerVlanId(), tunnel.remoteIp(), tunnel.port(),
                tunnel.port());
    }

    /** The frame carrying {@code hb} inside the outer headers of {@code greHdr}. */
    public static byte[] encode(GREPacket greHdr, HeartBeatPayload hb) {
        byte[] ip = hb.switchIp.toByteArray();
        ByteBuffer body = ByteBuffer.allocate(1 + ip.length + 32).put((byte) ip.length).put(ip)
                .putLong(hb.tunnelIndex).putLong(hb.remoteTunnelIndex).putLong(hb.seqNumber).putLong(hb.lastSeqNumber);
        Ethernet eth = new Ethernet.Builder().dstAddr(hb.mac).srcAddr(hb.mac).vlanId(VlanId.valueOf(hb.vlan)).type(TYPE)
                .build();
        return greHdr.encode(new Packet(eth, new UnknownProtocol(body.array())));
    }

    /**
     * The heartbeat a tunnelled packet carries; null when it is not a heartbeat. A cut-short body
     * throws BufferUnderflowException.
     */
    public static HeartBeatPayload decode(Packet packet) {
        Ethernet eth = (Ethernet) packet.get(ProtocolId.ETHERNET);
        UnknownProtocol data = (UnknownProtocol) packet.get(ProtocolId.UNKNOWN);
        if (eth == null || data == null || !TYPE.equals(eth.type())) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(data.data());
        byte[] ip = new byte[b.get()];
        b.get(ip);
        HeartBeatPayload hb = new HeartBeatPayload(eth.srcAddr(), eth.vlanId() == null ? 0 : eth.vlanId().toInt(),
                IpAddress.valueOf(ip), b.getLong(), b.getLong());
        hb.seqNumber = b.getLong();
        hb.lastSeqNumber = b.getLong();
        return hb;
    }

    /** Called once per heartbeat sent. */
    public void incrementSeqNumber() {
        seqNumber++;
    }

    public long getSequenceNumber() {
        return seqNumber;
    }

    /**
     * Notes that a reply came: the current sequence number becomes the last one answered, the
     * counter that {@link #getLastSentSeqNumber()} reads.
     */
    public void copySeqNumToLastReceivedSeqNum() {
        lastSeqNumber = seqNumber;
    }

    /**
     * The last sequence number answered (it goes out in each heartbeat); the sequence number less
     * this one is the count of heartbeats sent since the last reply.
     */
    public long getLastSentSeqNumber() {
        return lastSeqNumber;
    }

    public IpAddress getSwitchIp() {
        return switchIp;
    }

    public long getTunnelIndex() {
        return tunnelIndex;
    }

    public long getRemoteTunnelIndex() {
        return remoteTunnelIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HeartBeatPayload)) {
            return false;
        }
        HeartBeatPayload h = (HeartBeatPayload) o;
        return switchIp.equals(h.switchIp) && tunnelIndex == h.tunnelIndex && remoteTunnelIndex == h.remoteTunnelIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(switchIp, tunnelIndex, remoteTunnelIndex);
    }

    @Override
    public String toString() {
        return "HeartBeat[switch " + switchIp + ", tunnel " + tunnelIndex + "/" + remoteTunnelIndex + ", seq "
                + seqNumber + ", last answered " + lastSeqNumber + "]";
    }
}
