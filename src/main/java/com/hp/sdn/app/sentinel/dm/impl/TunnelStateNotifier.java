/*
 * Relays each TunnelStateChangeEvent to every listener in the list given at construction, in list
 * order and on the calling thread. The list is kept by reference, so listeners added to it later
 * also receive events, and an exception from one listener stops delivery to the rest.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.sdn.app.sentinel.api.transport.TunnelHealthListener;
import com.hp.sdn.app.sentinel.api.transport.TunnelStateChangeEvent;
import com.hp.sdn.app.sentinel.msg.MessageHandler;

import java.util.Iterator;
import java.util.List;

/**
 * This class processes TunnelStateChangeEvent messages.
 * it also notifies all the listeners about the change
 */
public class TunnelStateNotifier implements MessageHandler<TunnelStateChangeEvent> {

    private final List<TunnelHealthListener> listeners;


    public TunnelStateNotifier(List<TunnelHealthListener> lsnr) {
        listeners = lsnr;
    }

    @Override
    public void handle(TunnelStateChangeEvent msg) {
        Iterator<TunnelHealthListener> iter = listeners.iterator();

        while (iter.hasNext()) {
            TunnelHealthListener lsnr = iter.next();

            lsnr.onTunnelState(msg);
        }
    }
}
