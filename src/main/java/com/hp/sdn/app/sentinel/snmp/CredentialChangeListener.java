package com.hp.sdn.app.sentinel.snmp;

import com.hp.sdn.app.sentinel.model.SnmpKey;

import java.util.List;

/** TEMP shape (the SNMP helper writes the real one): told when the SNMP credentials change. */
public interface CredentialChangeListener {

    void credentialChanged(List<SnmpKey> creds);
}
