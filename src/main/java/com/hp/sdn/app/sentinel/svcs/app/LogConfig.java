package com.hp.sdn.app.sentinel.svcs.app;

/**
 * The application's logging configuration; components that log to the application's event logs
 * depend on it being present.
 */
public interface LogConfig {
}
