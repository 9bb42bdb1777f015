/*
 * Holder, in final fields, of the settings SIController reads: the listen address and port of its
 * server socket, the number of worker tasks it starts on the executor service, the listener lists
 * that receive DNS and heartbeat frames, the repository that maps a switch address and VLAN to a
 * datapath id, and the window length and slot count given to each connection's traffic statistics.
 * Builder collects them and build copies them in one step. It checks nothing, so an unset number
 * is 0 and an unset reference is null.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.hp.sdn.app.sentinel.api.transport.HeartBeatListener;
import com.hp.sdn.app.sentinel.api.transport.PacketListener;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The settings of an {@link SIController}, made with its {@link Builder}.
 */
public class SIControllerConfig {

    /**
     * SIController starts this many work loops in its constructor; with 0 none start and received
     * frames stay queued.
     */
    private final int blWorkerCount;
    private final List<HeartBeatListener> heartBeatListeners;
    /**
     * Must not be shut down while the channel runs; isHealthy reports false once it is.
     */
    private final ExecutorService blExecutorService;
    private final CachedRepository repository;
    private final List<PacketListener> pktListeners;
    /**
     * Passed with the port to the ServerSocket constructor, with a backlog of 50.
     */
    private final IpAddress listenAddr;
    private final int port;
    /**
     * Given, with numSlots, to each connection's TrafficStatsManager.
     */
    private final int slidingWindowLenSecs;
    private final int numSlots;

    private SIControllerConfig(Builder b) {
        blWorkerCount = b.blWorkerCount;
        heartBeatListeners = b.heartBeatListeners;
        blExecutorService = b.blExecutorService;
        repository = b.repository;
        pktListeners = b.pktListeners;
        listenAddr = b.listenAddr;
        port = b.port;
        slidingWindowLenSecs = b.slidingWindowLenSecs;
        numSlots = b.numSlots;
    }

    /** How many tasks on the executor service hand received frames to the listeners. */
    public int getBlWorkerCount() {
        return blWorkerCount;
    }

    public List<HeartBeatListener> getHeartBeatListeners() {
        return heartBeatListeners;
    }

    public ExecutorService getBlExecutorService() {
        return blExecutorService;
    }

    public CachedRepository getRepository() {
        return repository;
    }

    public List<PacketListener> getPktListeners() {
        return pktListeners;
    }

    public IpAddress getListenAddr() {
        return listenAddr;
    }

    public int getPort() {
        return port;
    }

    public int getSlidingWindowLenSecs() {
        return slidingWindowLenSecs;
    }

    public int getNumSlots() {
        return numSlots;
    }

    /** Builds an {@link SIControllerConfig}. */
    public static class Builder {
        private int blWorkerCount;
        private List<HeartBeatListener> heartBeatListeners;
        private ExecutorService blExecutorService;
        private CachedRepository repository;
        private List<PacketListener> pktListeners;
        private IpAddress listenAddr;
        private int port;
        private int slidingWindowLenSecs;
        private int numSlots;

        public Builder blWorkerCount(int count) {
            blWorkerCount = count;
            return this;
        }

        /** Taken for the callers' sake: the channel posts no messages. */
        public Builder dispatcher(MessageDispatcher md) {
            return this;
        }

        public Builder heartBeatListener(List<HeartBeatListener> listeners) {
            heartBeatListeners = listeners;
            return this;
        }

        public Builder blExecutorService(ExecutorService es) {
            blExecutorService = es;
            return this;
        }

        public Builder repository(CachedRepository repo) {
            repository = repo;
            return this;
        }

        /**
         * Sets the packet listeners; the list is kept as passed, not copied.
         */
        public Builder pktLiseners(List<PacketListener> listeners) {
            pktListeners = listeners;
            return this;
        }

        public Builder listenAddr(IpAddress addr) {
            listenAddr = addr;
            return this;
        }

        public Builder listenPort(int port) {
            this.port = port;
            return this;
        }

        public Builder slidingWindowLenSecs(int secs) {
            slidingWindowLenSecs = secs;
            return this;
        }

        public Builder numSlots(int n) {
            numSlots = n;
            return this;
        }

        /**
         * Later builder calls do not change a config already built, though both share the listener
         * lists.
         */
        public SIControllerConfig build() {
            return new SIControllerConfig(this);
        }
    }
}
