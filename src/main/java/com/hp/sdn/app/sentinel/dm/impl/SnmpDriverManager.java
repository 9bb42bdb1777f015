package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.snmp.CredentialChangeListener;
import com.hp.sdn.app.sentinel.snmp.DefaultDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.sdn.app.sentinel.snmp.SnmpUtils;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;
import com.hp.util.net.DefaultDatagramEngine;
import com.hp.util.snmp.DefaultSnmpClient;
import com.hp.util.snmp.SnmpClient;
import com.hp.util.snmp.command.SnmpCommandProcessor;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class SnmpDriverManager implements SnmpService {
    /**
     * The SLF4J logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(SnmpDriverManager.class.getName());
    /**
     * Used both as the thread pool size and as the handler count for the datagram engine, so the
     * two stay matched.
     */
    private static final int SOCK_HANDLERS = 2;

    private final ExecutorService es = Executors.newFixedThreadPool(SOCK_HANDLERS,
            NamedThreadFactory.namedThreads("snmp-proc"));
    private SnmpClient sclnt;
    private final List<SnmpKey> curList = new ArrayList<>(3);
    private final HashMap<IpAddress, SnmpDriver> drvCache =  new HashMap<IpAddress, SnmpDriver>();
    private final List<CredentialChangeListener> lsnrs = new ArrayList<>(2);
    private ConcurrentHashMap<DataPathId, DataPathInfo> snmpErrorDeviceMap = new ConcurrentHashMap<>();

    @Activate
    protected void activate() {
        try {
            sclnt = new DefaultSnmpClient(new DefaultDatagramEngine(logger, es, 0, SOCK_HANDLERS));
        } catch (SocketException ex) {
            // A socket that cannot be opened fails activation, because every driver depends on
            // this client.
            throw new RuntimeException(ex);
        }
    }

    @Deactivate
    protected void deactivate() {
        logger.info("Deactivating SNMP service");
        if(drvCache != null) {
            // Cached drivers are stopped before the shared client they use is stopped.
            for (SnmpDriver drv : drvCache.values()) {
                drv.stop();
            }
        }
        sclnt.stop();
        drvCache.clear();
        lsnrs.clear();
    }

    /**
     * Find credentials from the passed list of credentials for the IP address
     * of a device by performing a test SNMP operation.
     *
     * @param target
     *            IP address of the target device
     * @param creds
     *            List of security credentials
     * @return SnmpKey of auth credential used to access the device, or null
     *         if none worked
     * @throws SnmpException
     */
    @Override
    public synchronized SnmpKey findCredentials(IpAddress target, List<SnmpKey> creds) throws SnmpException {
        logger.debug("Finding snmp creds for the device with ip - {}", target);
        long start_ts = System.currentTimeMillis();
        SnmpCommandProcessor scp = null;
        SnmpKey retVal = null;

        // Credentials are tried in list order, and the first one for which both the read and the
        // write of sysName succeed is returned. The write sends back the name just read, so a
        // read-only credential is skipped. An empty list, or one where no credential succeeds,
        // yields null.
        for (SnmpKey key: creds) {

            logger.debug("Trying snmpcred {} for device {}", key.toString(), target);
            try {

                scp = new SnmpCommandProcessor(target, key.getSnmpCredentials(), key.getConnectionConfig(), sclnt);
                String sysName = SnmpUtils.getSysName(scp, key.getTimeout());
                logger.debug("Sysname of device {} is {}", target, sysName);
                SnmpUtils.setSysName(sysName, scp, key.getTimeout());
                retVal = key;
                break;

            } catch (SnmpException| NullPointerException | IOException ignored) {
                logger.debug("Error in getting/setting sysname for device {}", target);
            }
        }

        long elapsed = System.currentTimeMillis() - start_ts;
        logger.debug("SNMP cred discovery took {} ms", elapsed);

        return retVal;
    }

    /**
     * Register the list of security credentials passed which is used to perform
     * SNMP requests to the devices.
     *
     * @param creds
     *            List of SnmpAuth parameters
     */
    @Override
    public synchronized void registerCredentials(List<SnmpKey> creds) {
        // The given list replaces the registered one, and drivers built with the old keys go.
        curList.clear();
        curList.addAll(creds);
        clearDriverCache();
        logger.debug("Credentials updated size [{}]", curList.size());
        // Listeners receive the list as passed in. They run on this thread
        // while this object's lock is held, and the lock order is this object before lsnrs.
        notifyListeners(creds);
    }

    /**
     * Get a driver for a managed device based on the device's IP
     * address.
     *
     * @param ip
     *            IP address of the device
     * @param searchCache
     *            if true then perform a cache search for snmp credential
     *            otherwise not.
     * @return A Driver for the specified ip address
     */
    @Override
    public synchronized SnmpDriver getDriver(IpAddress ip, boolean searchCache)
            throws SnmpException {
        // When searchCache is false, a new lookup runs and its driver overwrites any cached entry.
        // Null is returned when no credential works or the driver cannot be created.
        if (searchCache && drvCache.containsKey(ip)) {
            logger.debug("Using the cached snmp driver for the ip - {}", ip);
            return drvCache.get(ip);
        }

        SnmpKey dsi = null;
        DefaultDriver driver = null;
        dsi = findCredentials(ip, curList);
        if (null != dsi) {
            logger.debug("Security Cred found for this device is - {}",
                    dsi.getUserName());
            try {
                driver = new DefaultDriver(ip, dsi, sclnt);
                drvCache.put(ip, driver);
            } catch (IOException ex) {
                logger.error("Socket exception while initializing driver", ex);
            }
        }
        return driver;
    }

    /**
     * Get a driver for a managed device based on the device's IP address,
     * using the found credentials with the given timeout and retries. The
     * driver is not cached.
     *
     * @param ip
     *            IP address of the device
     * @param timeout
     *            Timeout for communication with snmp device.
     * @param retries
     *            number of retries in case of connection finds failure.
     * @return A Driver for the specified ip address
     */
    @Override
    public synchronized SnmpDriver getDriver(IpAddress ip, int timeout, int retries)
            throws SnmpException {

        DefaultDriver driver = null;
        SnmpKey dsi = findCredentials(ip, curList);
        if (null != dsi) {
            logger.debug("Security Cred found for this device is - {}",
                    dsi.getUserName());
            try {
                driver = new DefaultDriver(ip, mergeDsi(dsi, timeout, retries),
                        sclnt);
            } catch (IOException ex) {
                logger.error("Socket exception while initializing driver", ex);
            }
        }
        return driver;
    }

    /**
     * Rebuilds the found key as an SNMPv3 key with the same identity and secrets, changing only
     * the timeout and the retry count.
     */
    private SnmpKey mergeDsi(SnmpKey key, int timeout, int retry) {
        Check.notNull(key);
        return SnmpKey.forSnmpV3(key.getEntryId(),
                key.getUserName(), key.getAuthorizationPassword(),
                key.getAuthorizationType(), key.getPrivacyPassword(),
                key.getPrivacyType(), timeout, retry);
    }

    private void clearDriverCache() {
        // Each driver is stopped before the cache is emptied.
        for (SnmpDriver drv : drvCache.values()) {
            drv.stop();
        }
        drvCache.clear();
    }

    /**
     * Test if service has list of security credential which used for snmp
     * communication on managed devices.
     *
     * @return true if credential list registered or false
     */
    @Override
    public synchronized boolean hasCredentials() {
        return !curList.isEmpty();
    }

    @Override
    public void addCredentialsChangedListener(CredentialChangeListener ccl) {
        synchronized (lsnrs) {
            lsnrs.add(ccl);
        }
    }

    public void removeCredentialsChangedListener(CredentialChangeListener ccl) {
        synchronized (lsnrs) {
            lsnrs.remove(ccl);
        }
    }

    public void notifyListeners(List<SnmpKey> cred) {
        synchronized (lsnrs) {
            for (CredentialChangeListener ccl : lsnrs) {
                ccl.credentialChanged(cred);
            }
        }
    }

    @Override
    public synchronized void evictDriver(IpAddress ip) {
        // The driver is stopped before its entry is removed.
        SnmpDriver snmpDriver = drvCache.get(ip);
        if (snmpDriver != null) {
            logger.debug("Cleaning up the snmp driver for ip - {}", ip);
            snmpDriver.stop();
            drvCache.remove(ip);
        }
    }
}
