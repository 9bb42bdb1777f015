package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.serializer.Serializer;

/**
 * Hands out named configuration stores.
 */
public interface ConfigStoreFactory {

    <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String name) throws Exception;
}
