/*
 * Fans each model-change event out to the listeners handed in at construction, in list order, on
 * the caller's thread.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeListener;
import com.hp.sdn.app.sentinel.msg.MessageHandler;

import java.util.List;

public class ModelStateNotifier implements MessageHandler<ModelChangeEvent> {
    private final List<ModelChangeListener> lsnrs;

    public ModelStateNotifier(List<ModelChangeListener> lsnrs) {
        this.lsnrs = lsnrs;
    }
    @Override
    public void handle(ModelChangeEvent me) {
        // A listener that throws stops delivery to the listeners after it.
        for (ModelChangeListener lsnr : lsnrs) {
            lsnr.onModelChange(me);
        }
    }
}
