package com.hp.sdn.app.sentinel.tp.impl;

import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the last fetched reputation list in memory, its domains by lower-case name. A new list
 * replaces the kept one as a whole, so a look-up sees one list or the other.
 */
@Component
@Service
public class TPDBManager implements TPDBService {

    private static final Logger LOG = LoggerFactory.getLogger(TPDBManager.class);

    /** One fetched list. */
    private static final class Kept {
        final MetaData meta;
        final Map<String, TPEntry.FQDN> byName = new HashMap<>();

        Kept(MetaData meta) {
            this.meta = meta;
        }
    }

    private volatile Kept kept = new Kept(null);

    @Override
    public void update(MetaData meta, Collection<TPEntry.FQDN> entries) {
        Kept next = new Kept(meta);
        for (TPEntry.FQDN e : entries) {
            next.byName.put(e.dName.toLowerCase(Locale.ENGLISH), e);
        }
        kept = next;
        LOG.info("Reputation list {} kept: {} domains", meta.getVersion(), next.byName.size());
    }

    @Override
    public TPEntry.FQDN findByFQDN(String domainName) {
        return kept.byName.get(domainName.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public MetaData getMetaData() {
        return kept.meta;
    }
}
