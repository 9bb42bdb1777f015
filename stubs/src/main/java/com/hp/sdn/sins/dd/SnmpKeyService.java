// Stand-in for the controller's device-driver SNMP key service (com.hp.sdn.sins.dd): the
// controller's own store of the SNMP credentials applications hand to it. Keeps the keys.
package com.hp.sdn.sins.dd;

import com.hp.sdn.app.sentinel.model.SnmpKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpKeyService {

    private static final Logger LOG = LoggerFactory.getLogger(SnmpKeyService.class);

    private final List<SnmpKey> keys = new CopyOnWriteArrayList<>();

    /** Adds a key to the controller's key store. */
    public void addSnmpKey(SnmpKey key) {
        keys.add(key);
        LOG.info("SNMP key added: {}", key);
    }
}
