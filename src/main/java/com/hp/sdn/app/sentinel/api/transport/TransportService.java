package com.hp.sdn.app.sentinel.api.transport;

/**
 * The channels that bring DNS packets to the application (OpenFlow packet-ins and the
 * service-insertion tunnel) and carry its verdicts back.
 */
public interface TransportService {

    void addPacketListener(PacketListener pl);

    void removePacketListener(PacketListener pl);

    void addHeartBeatListener(HeartBeatListener hbl);

    void removeHeartBeatListener(HeartBeatListener hbl);

    RankingProvider getRankingProvider();

    /** Lets the packet go on its way unchanged. */
    void permit(PacketContext pktCtx);

    /** Sends the context's response packet back towards the sender instead of the packet. */
    void inject(PacketContext pktCtx);

    ServiceInsertionService getTunnelManager();
}
