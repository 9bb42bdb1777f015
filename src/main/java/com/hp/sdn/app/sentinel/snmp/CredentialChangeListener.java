package com.hp.sdn.app.sentinel.snmp;

import com.hp.sdn.app.sentinel.model.SnmpKey;

import java.util.List;

/**
 * Told when the SNMP credentials used to reach the switches change.
 */
public interface CredentialChangeListener {

    void credentialChanged(List<SnmpKey> creds);
}
