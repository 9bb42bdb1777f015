package com.hp.sdn.app.sentinel.api.dm;

import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.snmp.CredentialChangeListener;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.util.ip.IpAddress;

import java.util.List;

/**
 * SNMP access to the switches: the registered credentials, the one that fits a switch, and
 * drivers that read and set the switch's objects.
 */
public interface SnmpService {

    /** The first of {@code creds} that may read and write the switch at {@code target}, or null. */
    SnmpKey findCredentials(IpAddress target, List<SnmpKey> creds) throws SnmpException;

    /** Registers the credentials to use and tells the listeners. */
    void registerCredentials(List<SnmpKey> creds);

    /** A driver for the switch with the registered credentials (cached when searchCache), or null. */
    SnmpDriver getDriver(IpAddress ip, boolean searchCache) throws SnmpException;

    /** A driver for the switch with the given timeout and retries, not cached, or null. */
    SnmpDriver getDriver(IpAddress ip, int timeout, int retries) throws SnmpException;

    boolean hasCredentials();

    void addCredentialsChangedListener(CredentialChangeListener ccl);

    void removeCredentialsChangedListener(CredentialChangeListener ccl);

    /** Stops and forgets the cached driver of a switch. */
    void evictDriver(IpAddress ip);
}
