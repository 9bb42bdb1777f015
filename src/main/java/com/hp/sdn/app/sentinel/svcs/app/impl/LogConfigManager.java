package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.hp.sdn.app.sentinel.svcs.app.LogConfig;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Provides the {@link LogConfig} service.
 */
@Component(immediate = true)
@Service
public class LogConfigManager implements LogConfig {
}
