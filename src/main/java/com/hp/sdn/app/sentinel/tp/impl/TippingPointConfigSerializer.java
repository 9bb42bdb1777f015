/*
 * Reads and writes the TippingPointConfig as JSON: serialize writes through the inherited toJson
 * and deserialize reads with the inherited mapper, so both use the same JsonHelper settings.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import com.hp.sdn.app.sentinel.json.JsonHelper;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.serializer.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts the TippingPoint settings to and from JSON for the tippingpoint.json store.
 */
public class TippingPointConfigSerializer extends JsonHelper implements Serializer<TippingPointConfig> {

    /**
     * Store name under which TippingPointManager keeps the settings.
     */
    public static final String TP_CONFIG_FILE = "tippingpoint.json";

    @Override
    public void serialize(TippingPointConfig config, OutputStream out) throws IOException {
        toJson(config, out);
    }

    @Override
    public TippingPointConfig deserialize(InputStream in) throws IOException {
        return getMapper().readValue(in, TippingPointConfig.class);
    }
}
