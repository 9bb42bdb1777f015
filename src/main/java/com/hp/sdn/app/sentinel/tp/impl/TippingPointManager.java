/*
 * Owns the current TippingPoint settings and starts a reputation-list download through
 * TPProtocolService whenever they are loaded or replaced; lookups pass straight to TPDBService.
 * The settings live in a volatile field that starts as NOT_SET; activate replaces it with the
 * stored copy, and setTpConfig with the newly saved one. activate must run before setTpConfig,
 * since it creates the store.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.io.IOException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the TippingPoint settings in the tippingpoint.json store and fetches the reputation list
 * when they are complete: on activation and each time they are saved. The fetch runs on the
 * calling thread; a failed fetch is logged and leaves the kept list as it was.
 */
@Component
@Service
public class TippingPointManager implements TippingPointService {

    private static final Logger LOG = LoggerFactory.getLogger(TippingPointManager.class);
    /**
     * Placeholder with every value null or 0, held until stored settings are read; fetch skips the
     * download whenever areRequiredValuesSet is false.
     */
    private static final TippingPointConfig NOT_SET = new TippingPointConfig(null, 0, null, null);

    @Reference
    private volatile ApplicationContext appCtx;

    @Reference
    private volatile TPProtocolService tpProto;

    @Reference
    private volatile TPDBService tpDb;

    private AsyncConfigStore<TippingPointConfig> store;
    private volatile TippingPointConfig config = NOT_SET;

    @Activate
    protected void activate() throws Exception {
        store = appCtx.getStore(new TippingPointConfigSerializer(), TippingPointConfigSerializer.TP_CONFIG_FILE);
        try {
            TippingPointConfig stored = store.loadSync();
            // A null result keeps NOT_SET; a read failure is only logged, so activation still goes
            // on to fetch.
            if (stored != null) {
                config = stored;
            }
        } catch (Exception e) {
            LOG.error("Could not read the TippingPoint settings", e);
        }
        fetch();
    }

    @Override
    public TippingPointConfig getTpConfig() {
        return config;
    }

    @Override
    public void setTpConfig(TippingPointConfig config) {
        try {
            // Saved before the field is set: if saving fails, the CompletionException leaves the
            // old settings in force and no fetch runs.
            store.saveSync(config);
        } catch (Exception e) {
            LOG.error("Could not save the TippingPoint settings", e);
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE,
                    "Could not save the TippingPoint settings");
        }
        this.config = config;
        LOG.info("TippingPoint settings saved: {}", config);
        fetch();
    }

    @Override
    public TPEntry.FQDN findByFQDN(String domainName) {
        return tpDb.findByFQDN(domainName);
    }

    @Override
    public MetaData getMetaData() {
        return tpDb.getMetaData();
    }

    private void fetch() {
        // Read once into a local, so a concurrent setTpConfig cannot change the settings between
        // the check and the download.
        TippingPointConfig cfg = config;
        if (!cfg.areRequiredValuesSet()) {
            LOG.info("TippingPoint settings incomplete, no reputation list fetched");
            return;
        }
        try {
            tpProto.fetch(cfg);
        } catch (IOException e) {
            LOG.error("Could not fetch the reputation list from {}", cfg, e);
        }
    }
}
