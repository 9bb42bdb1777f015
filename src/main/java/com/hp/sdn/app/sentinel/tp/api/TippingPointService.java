package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

/**
 * TippingPoint reputation services: the settings for reaching the management server, and look-ups
 * in the reputation list fetched from it.
 */
public interface TippingPointService {

    /** The stored settings; settings with no values when none were saved. */
    TippingPointConfig getTpConfig();

    /** Stores the settings and, when their required values are set, fetches the reputation list. */
    void setTpConfig(TippingPointConfig config);

    /** The listed entry of the domain name, or null when it is not listed. */
    TPEntry.FQDN findByFQDN(String domainName);

    /** The metadata of the reputation list, or null before a list was fetched. */
    MetaData getMetaData();
}
