package com.hp.sdn.app.sentinel.api.dm;

/**
 * Told of each change of the device model.
 */
public interface ModelChangeListener {

    void onModelChange(ModelChangeEvent event);
}
