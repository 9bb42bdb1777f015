package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.config.ConfigProperties;

/**
 * The managed form of the application's configuration properties.
 */
public interface PropertyManager extends ConfigProperties {
}
