package com.hp.sdn.app.sentinel.snmp;

/** TEMP shape (the SNMP helper writes the real one): what a failed SNMP configuration was. */
public enum ConfigError {
    NO_TERMINATING_NIC_AVAILABLE, SI_Tunnel_Config_Failed, SI_Tunnel_Remove_Failed
}
