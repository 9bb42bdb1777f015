package com.hp.sdn.app.sentinel.bl.api.policy;

/**
 * How the packet handler treats DNS queries: inspect them (SIMPLE and FULL), permit them all
 * (NORMAL) or answer them all as blocked (DROP).
 */
public enum PacketHandlerMode {
    SIMPLE, FULL, NORMAL, DROP
}
