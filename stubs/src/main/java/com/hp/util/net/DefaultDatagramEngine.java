// Stand-in for the controller's datagram engine (com.hp.util.net): a UDP socket on a local port
// whose incoming datagrams are processed on the given executor. Hands on to SNMP4J's UDP
// transport and multi-threaded message dispatcher.
package com.hp.util.net;

import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.WorkerPool;
import org.snmp4j.util.WorkerTask;

public class DefaultDatagramEngine {

    private final DefaultUdpTransportMapping transport;
    private final MessageDispatcher dispatcher;

    /** Binds local UDP {@code port} (0: any free port); {@code handlers} threads of {@code es} process datagrams. */
    public DefaultDatagramEngine(Logger log, ExecutorService es, int port, int handlers) throws SocketException {
        transport = new DefaultUdpTransportMapping(new UdpAddress(port), false);
        dispatcher = new MultiThreadedMessageDispatcher(new Pool(es), new MessageDispatcherImpl());
        log.info("Datagram engine on local port {} with {} handlers", transport.getListenAddress().getPort(), handlers);
    }

    public DefaultUdpTransportMapping transport() {
        return transport;
    }

    public MessageDispatcher dispatcher() {
        return dispatcher;
    }

    /** Stops the handlers. */
    public void stop() {
        ((MultiThreadedMessageDispatcher) dispatcher).stop();
    }

    /** SNMP4J's worker pool over the given executor. */
    private static final class Pool implements WorkerPool {
        private final ExecutorService es;
        private final AtomicInteger busy = new AtomicInteger();

        Pool(ExecutorService es) {
            this.es = es;
        }

        @Override
        public void execute(WorkerTask task) {
            busy.incrementAndGet();
            es.execute(() -> {
                try {
                    task.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        }

        @Override
        public boolean tryToExecute(WorkerTask task) {
            try {
                execute(task);
                return true;
            } catch (RejectedExecutionException e) {
                busy.decrementAndGet();
                return false;
            }
        }

        @Override
        public void stop() {
            es.shutdown();
        }

        @Override
        public void cancel() {
            es.shutdownNow();
        }

        @Override
        public boolean isIdle() {
            return busy.get() == 0;
        }
    }
}
