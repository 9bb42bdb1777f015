// TEMP shape of a stand-in (the SNMP helper writes the real one): the controller's SNMP error codes.
package com.hp.util.snmp.command;

public enum SnmpError {
    UNKNOWN_ERROR, RESPONSE_PDU_ERROR
}
