package com.hp.sdn.app.sentinel.snmp;

/**
 * The configuration step of a switch that an SnmpException made fail.
 */
public enum ConfigError {
    NO_TERMINATING_NIC_AVAILABLE, SI_Tunnel_Config_Failed, SI_Tunnel_Remove_Failed
}
