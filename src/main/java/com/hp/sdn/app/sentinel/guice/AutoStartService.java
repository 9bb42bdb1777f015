/*
 * Lifecycle hooks: GuiceInjector calls start after injection and stop on shutdown.
 */
package com.hp.sdn.app.sentinel.guice;

public interface AutoStartService {

    public void start();
    public void stop();
}
