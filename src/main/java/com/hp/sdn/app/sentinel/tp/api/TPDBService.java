package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.Collection;

/**
 * Keeps the reputation list last fetched from the TippingPoint management server.
 */
public interface TPDBService {

    /** Replaces the kept list. */
    void update(MetaData meta, Collection<TPEntry.FQDN> entries);

    /** The entry of the domain name (matched whole, ignoring case), or null. */
    TPEntry.FQDN findByFQDN(String domainName);

    /** The kept list's metadata, or null when none was fetched. */
    MetaData getMetaData();
}
