package com.hp.sdn.app.sentinel.api.dm;

import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.snmp.CredentialChangeListener;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.util.ip.IpAddress;

import java.util.List;

/** TEMP shape (the SNMP helper writes the real one): SNMP drivers for the switches. */
public interface SnmpService {

    SnmpKey findCredentials(IpAddress target, List<SnmpKey> creds) throws SnmpException;

    void registerCredentials(List<SnmpKey> creds);

    SnmpDriver getDriver(IpAddress ip, boolean searchCache) throws SnmpException;

    SnmpDriver getDriver(IpAddress ip, int timeout, int retries) throws SnmpException;

    boolean hasCredentials();

    void addCredentialsChangedListener(CredentialChangeListener ccl);

    void evictDriver(IpAddress ip);
}
