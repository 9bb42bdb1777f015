package com.hp.sdn.app.sentinel.concurrency;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An actor on a shared executor: messages told to it are received one at a time, in the order
 * they were told, without holding a thread while there is nothing to receive.
 *
 * @param <T> the message type
 */
public abstract class LiteActor<T> {

    private static final Logger log = LoggerFactory.getLogger(LiteActor.class);

    private final ExecutorService executor;
    private final Queue<T> mailbox = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();

    protected LiteActor(ExecutorService executor) {
        this.executor = executor;
    }

    /** Queues the message for receive. */
    public void tell(T msg) {
        mailbox.add(msg);
        schedule();
    }

    /** Handles one message; an exception is logged and the next message is received. */
    protected abstract void receive(T msg);

    private void schedule() {
        if (!mailbox.isEmpty() && scheduled.compareAndSet(false, true)) {
            executor.execute(this::drain);
        }
    }

    private void drain() {
        T msg;
        while ((msg = mailbox.poll()) != null) {
            try {
                receive(msg);
            } catch (RuntimeException e) {
                log.error("Receiving {} failed", msg, e);
            }
        }
        scheduled.set(false);
        schedule();
    }
}
