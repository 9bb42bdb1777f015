// Stand-in for the controller's task executor service (com.hp.sdn.adm.TaskExecutorService): runs
// the periodic tasks that applications hand to it on its own scheduler threads.
package com.hp.sdn.adm;

import com.hp.util.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

public class TaskExecutorService {

    private static final Unit<Duration> MS = SI.MetricPrefix.MILLI(SI.SECOND);

    private final ScheduledExecutorService ses =
            Executors.newScheduledThreadPool(2, NamedThreadFactory.namedThreads("task-executor"));

    /** Runs {@code task} after {@code initialDelay}, then every {@code period}, until cancelled. */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Measure<Duration> initialDelay,
            Measure<Duration> period) {
        return ses.scheduleAtFixedRate(task, initialDelay.longValue(MS), period.longValue(MS), TimeUnit.MILLISECONDS);
    }
}
