package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.sdn.app.sentinel.snmp.CredentialChangeListener;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.util.ip.IpAddress;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TEST ONLY, to be removed once the real SnmpService (dm.impl.SnmpDriverManager) is in the build:
 * the SnmpService that DeviceManager needs, without SNMP. It keeps the credentials it is given
 * and tells the listeners; a switch whose VLANs a test put in {@link #VLANS} gets a driver that
 * reports them (and no device key), any other switch gets no driver. Started by the launcher
 * from src/test/resources/OSGI-INF/TestOnlySnmpService.xml.
 */
public class TestOnlySnmpService implements SnmpService {

    /** The VLANs each test switch reports, by switch address. */
    public static final Map<IpAddress, List<VlanInfo>> VLANS = new ConcurrentHashMap<>();

    private final List<SnmpKey> creds = new CopyOnWriteArrayList<>();
    private final List<CredentialChangeListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public SnmpKey findCredentials(IpAddress target, List<SnmpKey> keys) {
        return null;
    }

    @Override
    public void registerCredentials(List<SnmpKey> keys) {
        creds.clear();
        creds.addAll(keys);
        listeners.forEach(l -> l.credentialChanged(keys));
    }

    @Override
    public SnmpDriver getDriver(IpAddress ip, boolean searchCache) {
        if (!VLANS.containsKey(ip)) {
            return null;
        }
        return (SnmpDriver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SnmpDriver.class},
                (p, m, args) -> {
                    switch (m.getName()) {
                        case "getVlans": return VLANS.get(ip);
                        case "getDeviceSecInfo": return null;
                        default: throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    @Override
    public SnmpDriver getDriver(IpAddress ip, int timeout, int retries) {
        return null;
    }

    @Override
    public boolean hasCredentials() {
        return !creds.isEmpty();
    }

    @Override
    public void addCredentialsChangedListener(CredentialChangeListener ccl) {
        listeners.add(ccl);
    }

    @Override
    public void evictDriver(IpAddress ip) {
    }
}
