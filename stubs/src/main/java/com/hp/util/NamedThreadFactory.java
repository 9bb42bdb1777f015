// Stand-in for the controller's utility library (com.hp.util): thread factories whose threads
// carry a name prefix and a number ("snmp-proc-1", ...).
package com.hp.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    private NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    /** A factory naming its threads {@code prefix-1}, {@code prefix-2}, ... */
    public static NamedThreadFactory namedThreads(String prefix) {
        return new NamedThreadFactory(prefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + "-" + count.incrementAndGet());
    }
}
