package com.hp.sdn.app.sentinel.tp.api;

import com.hp.sdn.app.sentinel.model.TippingPointConfig;

import java.io.IOException;

/**
 * Talks to the TippingPoint management server.
 */
public interface TPProtocolService {

    /** Fetches the reputation list from the server the settings name and hands it to {@link TPDBService}. */
    void fetch(TippingPointConfig config) throws IOException;
}
