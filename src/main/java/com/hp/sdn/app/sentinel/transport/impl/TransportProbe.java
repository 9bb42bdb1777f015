/*
 * Watches packet-count meters and, when traffic stays above a configured limit, tells the busiest
 * devices to stop DNS inspection for a set cooldown, then restores them. A poller thread reads the
 * filtered meters every window, and MetricAnalyzer turns each meter's count into a per-window
 * increase. Repeated breaches call throttle, which takes the top-ranked devices, records them in
 * resumeMap and posts a START_THROTTLE command. A separate evictor thread runs every second,
 * collects entries from resumeMap and posts STOP_THROTTLE for them. configure must run before
 * start, which otherwise does nothing, and pmutex guards resumeMap between the two threads.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.api.transport.RankingProvider;
import com.hp.sdn.app.sentinel.api.transport.ThrottleService;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.messages.ThrottleCommand;
import com.hp.sdn.app.sentinel.metric.RankableIp;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.util.NamedThreadFactory;
import com.hp.util.cache.NotedAgeOutHashMap;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that polls on metrics and sets configurable rate thresholds to optionally
 * throttle DNS inspection on the busiest devices.
 *
 */
public class TransportProbe implements ThrottleService {

    private static final Logger LOG = LoggerFactory.getLogger(TransportProbe.class.getName());

    /**
     * THROTTLE_START_MSG is logged at CRITICAL when new devices are throttled, and
     * THROTTLE_STOP_MSG at INFO on each resume that posts a command.
     */
    private static final String THROTTLE_START_MSG = "Application experiencing traffic congestion, removing DNS inspect rules on";
    private static final String THROTTLE_STOP_MSG = "Congestion wait timeout expired, pushing DNS inspect rules to devices";
    private static final String THROTTLE_SUBJECT = "NetworkProtector application, congestion notification";
    /**
     * The two %s arguments are the device list and the cooldown in whole minutes; %n becomes the
     * platform line separator.
     */
    private static final String THROTTLE_START_TEMPLATE =
            "NetworkProtector application is experiencing congestion due to high traffic. The following devices are excluded from inspection. %n%s %n" +
            "They will automatically be turned on for DNS inspection after %s minutes.";

    /**
     * Exposed through isAppThrottled; throttle sets ON and resume sets OFF.
     */
    public enum ThrottleState {
        ON,
        OFF
    };

    /**
     * Written by both the poller thread (throttle) and the evictor thread (resume), so volatile
     * keeps reads current across them.
     */
    private volatile ThrottleState state = ThrottleState.OFF;

    /**
     * Wall-clock millis of the latest non-bypassed throttle call, 0 until one happens; like
     * throttleCount, it is updated even when every top device was already throttled.
     */
    private final AtomicLong lastThrottleTime;
    private final AtomicInteger throttleCount;

    /**
     * Statistical characteristics of Alert Delivery
     */
    private int resetMillis;
    /**
     * Poll period of the metric poller; start reschedules the poller with it, so configure has to
     * set it first.
     */
    private int windowMillis;

    /** Alert rate limit  in pps*/
    private volatile int limit;

    /** Find and throttle top N IPs by rank */
    private volatile int topN = 3;
    /** Set to true if required configuration has been provided */
    private boolean configured;

    /** if true bypass throttling */
    private volatile boolean byPass;

    /** Polls the meters and hands them to metricAnalyzer */
    private final MetricPollerAnalyzer metricPoller;

    /**
     * Created with threshold and tolerance 0; configure replaces both, and start will not run the
     * poller until configure has been called.
     */
    private final MetricAnalyzer metricAnalyzer;

    private final MessageDispatcher md;

    private final MetricFilter metFilter;

    /**
     * Supplies the device rankings that throttle picks from, taken once from the transport service
     * at construction.
     */
    private final RankingProvider rp;

    private final TransportService tsvc;

    private final NotificationService ntfsvc;

    /**
     * Initialised here so stopPruner has an executor to shut down even before startPruner runs;
     * startPruner replaces it because a shut-down executor cannot take new tasks.
     */
    private ScheduledExecutorService prunerScheduler = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("ThrottleEvictor"));

    /**
     * Evictor run interval, and also the longest stopPruner waits for the old executor to finish.
     */
    private final int PRUNE_PERIOD_MILLIS = 1000;

    /**
     * Null until the first startPruner; cancelled by stopPruner.
     */
    private ScheduledFuture<?> prunerFuture;

    /**
     * Acts as the set of throttled devices, with the same IP as key and value; its age-out is
     * resetMillis, and the keys the evictor collects from it are resumed.
     */
    private final NotedAgeOutHashMap<IpAddress, IpAddress> resumeMap = new NotedAgeOutHashMap<>();

    /**
     * Guards resumeMap between throttle on the poller thread and pruneAndResume on the evictor
     * thread, so a device is not checked and added while a prune is in progress.
     */
    private final Object pmutex = new Object();

    /**
     * When false, throttle still writes the CRITICAL alert log but sends no mail.
     */
    private volatile boolean shouldEmail = true;

    /**
     * The analyzer is built before the poller because the poller holds it; nothing is scheduled
     * until start.
     */
    TransportProbe(final MetricRegistry metReg, final MetricFilter filter, final MessageDispatcher md, final TransportService t,
                   final NotificationService ntfsvc) {
        this.md = md;
        this.metFilter = filter;
        this.rp = t.getRankingProvider();
        this.ntfsvc = ntfsvc;

        this.tsvc = t;

        lastThrottleTime = new AtomicLong(0);
        throttleCount = new AtomicInteger(0);
        metricAnalyzer = new MetricAnalyzer(0, 0);
        metricPoller = new MetricPollerAnalyzer(metReg, metFilter, metricAnalyzer);
    }

    void start() {
        // Nothing starts until configure has run, and a bypassed probe starts neither thread.
        if (configured && !byPass) {
            startMetricPoller();
            startPruner();
            LOG.info("MetricPoller and ThrottleEvictor started {} {}", windowMillis, PRUNE_PERIOD_MILLIS);
        }
    }

    /**
     * Stops both threads; the evictor's pending runs are cancelled, so no further resumes are
     * posted from it.
     */
    void stop() {
        stopMetricPoller();
        stopPruner();
    }

    void stopMetricPoller() {
        if (null != metricPoller) {
            metricPoller.stop();
        }
    }

    void startMetricPoller() {
        // replaces a poller that applyConfig already started, so each window is analysed once
        metricPoller.reschedule(windowMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Start the throttle evictor task
     */
    void startPruner() {
        // A new executor each time, since stopPruner shuts the previous one down and it cannot be
        // restarted.
        prunerScheduler = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("ThrottleEvictor"));
        // First run comes after one period, then every PRUNE_PERIOD_MILLIS; with 1000 this checks
        // for expired throttles once a second.
        prunerFuture = prunerScheduler.scheduleAtFixedRate(new ThrottleEvictor(), PRUNE_PERIOD_MILLIS, PRUNE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        LOG.info("Throttle evictor started");
    }

    /**
     * Stop the throttle evictor task
     */
    void stopPruner() {
        if (prunerFuture != null) {
            // cancel(true) interrupts a run in progress as well as stopping future ones.
            prunerFuture.cancel(true);
        }
        prunerScheduler.shutdown();
        try {
            // Waits at most one prune period; an interruption ends the wait silently and the
            // method carries on.
            prunerScheduler.awaitTermination(PRUNE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {}
        LOG.info("Throttle evictor shutdown");
    }

    /**
     * Call from outside to change resume time
     * @param newAgeout
     */
    void reschedulePruner(int newAgeout) {
        this.resetMillis = newAgeout;
        LOG.info("Rescheduling throttle evictor new cooldown time {} millis", resetMillis);

        // The evictor is stopped before the age-out changes, so no prune runs while the new value
        // is being applied.
        stopPruner();
        resumeMap.setAgeOut(resetMillis);

        // Whatever clearDeadwood returns once the new age-out is set is resumed at once, before
        // the evictor restarts.
        final Set<IpAddress> evicted = resumeMap.clearDeadwood();
        resume(evicted);

        startPruner();
    }

    /**
     * Call from outside to change metric analysis window time
     * @param period
     * @param unit
     */
    void rescheduleMetricPoller(long period, TimeUnit unit) {
        // Stops the current poller, waiting up to one second, and starts a fresh one with the new
        // period; windowMillis is not changed, so a later start goes back to the configured
        // window.
        metricPoller.reschedule(period, unit);
    }

    /**
     * Configure metric analysis and throttle execution parameters
     * @param byPass
     * @param limit
     * @param tolerance
     * @param resetMillis
     * @param windowMillis
     * @param topN
     * @param shouldEmail
     */
    void configure(boolean byPass, int limit, int tolerance, int resetMillis, int windowMillis, int topN, boolean shouldEmail) {
        // Only stores values: running threads keep their schedules, but the new age-out applies to
        // resumeMap at once and the analyzer reads its new threshold and tolerance on its next
        // pass.
        this.resetMillis = resetMillis;
        this.resumeMap.setAgeOut(resetMillis);
        this.windowMillis = windowMillis;
        this.byPass = byPass;
        this.limit = limit;

        this.metricAnalyzer.setThreshold(limit);
        this.metricAnalyzer.setToleranceLimit(tolerance);

        this.topN = topN;
        this.shouldEmail = shouldEmail;

        // start checks this flag before launching either thread.
        configured = true;

        LOG.info("TransportProbe configured with bypass[{}] rateThreshold[{}] tolerance[{}] resetMillis[{}] windowMillis[{}] topN[{}]",
                byPass, this.limit, tolerance, resetMillis, windowMillis, topN);
    }
    
    /**
     * Throttle the overbusy interfaces by ordered rank
     * @param qname
     */
    void throttle(final String qname) {
        // With bypass on nothing is recorded: lastThrottleTime, throttleCount and state stay as
        // they were.
        if (byPass) {
            LOG.debug("Throttling disabled not throttling devices");
            return;
        }
        
        // These are set before the rankings are checked, so the probe counts as throttled even
        // when no device is ranked or all were already throttled.
        lastThrottleTime.set(System.currentTimeMillis());
        throttleCount.incrementAndGet();
        state = ThrottleState.ON;
        List<RankableIp> lst = rp.getTotalRankings();
        LOG.info("Device Rankings by pps : [{}]", lst);

        if (lst.isEmpty()) {
            return;
        }

        IpAddress ip;
        List<IpAddress> toThrottle = new ArrayList<>();

        // Takes the first topN rankings, or all of them if there are fewer; with 5 ranked devices
        // and topN 3, indexes 0 to 2 are used, and topN 0 selects none.
        int toIndex = (lst.size() >= topN) ? topN : lst.size();
        List<RankableIp> ranks = lst.subList(0, toIndex);
        for (RankableIp rip : ranks) {
            ip = rip.getObject();
            synchronized (pmutex) {
                // A device already in resumeMap is skipped, so it is not sent a second
                // START_THROTTLE.
                if (resumeMap.get(ip) == null) {
                    resumeMap.put(ip, ip);                          // add to resume map
                    toThrottle.add(ip);                             // skip IPs already throttled
                }
            }
        }

        // Nothing is posted, logged or mailed unless at least one new device was added.
        if (!toThrottle.isEmpty()) {
            final ThrottleCommand tmsg = new ThrottleCommand(ThrottleCommand.Type.START_THROTTLE, toThrottle);
            md.post(tmsg);

            LOG.info("Posted message to start throttle for ip: {} ", toThrottle);
            if (null != ntfsvc) {
                ntfsvc.alertLog(THROTTLE_START_MSG, Severity.CRITICAL);
            }
            if (null != ntfsvc && shouldEmail) {
                // toMinutes truncates: a resetMillis of 300000 gives 5, and 90000 gives 1.
                final long minutes = TimeUnit.MILLISECONDS.toMinutes(resetMillis);
                ntfsvc.sendMail(THROTTLE_SUBJECT, tmsgBodyFor(toThrottle, Long.toString(minutes)));
            }
        }
    }

    /**
     * Resume inspection on the given throttled IPs
     */
    void resume(final Set<IpAddress> addrs) {
        // A null or empty set posts nothing and leaves state unchanged; each evictor run with no
        // expiries ends here.
        if (addrs == null || addrs.isEmpty()) {
            return;
        }
        List<IpAddress> toResume = new ArrayList<>();
        toResume.addAll(addrs);
        LOG.info("Posted message to resume inspection {}", toResume);

        final ThrottleCommand tmsg = new ThrottleCommand(ThrottleCommand.Type.STOP_THROTTLE, toResume);
        md.post(tmsg);
        // State goes OFF on any resume, whether or not other devices remain in resumeMap.
        state = ThrottleState.OFF;

        if (null != ntfsvc) {
            ntfsvc.alertLog(THROTTLE_STOP_MSG, Severity.INFO);
        }
    }

    /**
     * Removes expired resume entries, reactivate corresponding IP
     */
    private void pruneAndResume() {
        Set<IpAddress> evicted;
        // Prune and collect under pmutex so throttle cannot add a device between the two calls;
        // the resume itself runs outside the lock.
        synchronized (pmutex) {
            resumeMap.prune();
            evicted = resumeMap.clearDeadwood();
        }

        // A RuntimeException from posting or alerting is logged here, because an uncaught one
        // would stop scheduleAtFixedRate from running the evictor again.
        try {
            resume(evicted);
        } catch (RuntimeException e) {
            LOG.error("Blew up trying to resume from throttle {}", e);
        }
    }

    /**
     * True from a throttle call until the next resume that posts a command.
     */
    @Override
    public synchronized boolean isAppThrottled() {
        return state == ThrottleState.ON;
    }

    /**
     * 0 if throttle has never run with bypass off.
     */
    @Override
    public long lastThrottleTime() {
        return lastThrottleTime.get();
    }

    @Override
    public int throttleCount() {
        return throttleCount.get();
    }

    /**
     * Compilation of per metric analysis
     */
    private class MetricAnalyzer {

        /**
         * Last reading per meter name, used only from the poller's single thread; meters that
         * leave the registry keep their entry and are still analysed with their old delta.
         */
        private final Map <String, GaugeValue> metricValueMap = new HashMap<>();
        /**
         * Incremented once per breaching metric and carried across polls; see analyze.
         */
        private int limitBreachCount = 0;

        private volatile int toleranceLimit;

        private volatile int threshold;

        public MetricAnalyzer(int toleranceLimit, int threshold) {
            this.toleranceLimit = toleranceLimit;
            this.threshold = threshold;
        }

        public void setToleranceLimit(int toleranceLimit) {
            this.toleranceLimit = toleranceLimit;
        }

        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        void updateAndAnalyze(final Map<String, Meter> metrics) {
            // An empty poll returns before analysis, so limitBreachCount is neither raised nor
            // reset.
            if (null == metrics || metrics.isEmpty()) {
                return;
            }
            update(metrics);
            analyze(this.threshold);
        }

        /**
         * Update last polled value per metric
         * @param metricValuePollResults
         */
        private void update(final Map<String, Meter> metricValuePollResults) {
            for (String metricName : metricValuePollResults.keySet()) {
                GaugeValue metVal;
                if (null == (metVal = metricValueMap.get(metricName))) {
                    // A new meter starts with prevCount 0, so its first delta is its whole count
                    // so far; a meter at 5000 on first sight gives delta 5000.
                    metVal = new GaugeValue(0, 0);
                    metricValueMap.put(metricName, metVal);
                }
                // getCount is the meter's cumulative total, so the delta is the increase over one
                // poll period, not a rate.
                long value = metricValuePollResults.get(metricName).getCount();
                metVal.update(value);
            }
        }

        private void analyze(int threshold) {
            boolean shouldThrottle = false;
            for (String metricName : metricValueMap.keySet()) {
                GaugeValue metVal = metricValueMap.get(metricName);

                // Delta is compared with the threshold directly: with threshold 1000, an increase
                // of 1000 or more within one window is a breach.
                if (metVal.getDelta() >= threshold) {       // rate limit for interface exceeded
                    shouldThrottle = true;
                    if (!byPass) {
                        LOG.error("Rate overflow detected metname:{} val:{} bcount:{} ", metricName, metVal, limitBreachCount);
                    }
                }

                // Once set, shouldThrottle stays true for the remaining metrics in this pass, so
                // each of them also increments limitBreachCount and can call throttle.
                if (shouldThrottle) {
                    // limitBreachCount carries over between polls. It resets only after a pass in
                    // which no metric reached the threshold. With toleranceLimit 0 or 1, the first
                    // breach throttles at once.
                    if (++limitBreachCount >= toleranceLimit) {
                        LOG.debug("Rate for {} exceeded toleranceLimit {}", metricName, toleranceLimit);
                        throttle(metricName);
                    }
                    continue;
                }
            }
            if (!shouldThrottle) {
                limitBreachCount = 0;
            }
        }
    }

    /**
     * Owns the poller thread; start, stop and reschedule all act on the current executor, which
     * reschedule replaces.
     */
    static class MetricPollerAnalyzer {
        private static final Logger logger = LoggerFactory.getLogger(MetricPollerAnalyzer.class.getName());

        private final MetricRegistry registry;

        private ScheduledExecutorService executor;

        private final MetricFilter filter;

        private final MetricAnalyzer analyzer;

        MetricPollerAnalyzer(MetricRegistry registry, MetricFilter filter, MetricAnalyzer analyzer) {
            this.registry = registry;
            this.executor = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("Metric-Poller"));
            this.filter = filter;
            this.analyzer = analyzer;
        }

        void start(long period, TimeUnit unit) {
            // The first run comes after one full period, so nothing is analysed during the first
            // window.
            this.executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    final SortedMap<String, Meter> measures = registry.getMeters(filter);
                    // The catch keeps the fixed-rate schedule alive, since scheduleAtFixedRate
                    // stops repeating a task whose run throws.
                    try {
                        analyzer.updateAndAnalyze(measures);
                    } catch (Exception e) {
                        logger.error("Exception while analyzing Meters: ", e);
                    }
                }
            }, period, period, unit);
        }

        void stop() {
            // shutdown lets a running analysis finish but stops further runs; the wait is capped
            // at one second and an interruption is ignored.
            executor.shutdown();
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS);
                logger.info("Rate Poller stopped");
            } catch (InterruptedException ignored) { }
        }

        void reschedule(long period, TimeUnit unit) {
            logger.info("Rescheduling Metric Poller period {} millis", unit.toMillis(period));
            stop();
            // A stopped executor cannot be restarted, so a new one is built before start.
            this.executor = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("Metric-Poller"));
            start(period, unit);
        }
    }

    /**
     * Plain old java struct to track gauge values per interval
     */
    static class GaugeValue {
        /**
         * delta is the count increase between the last two accepted readings, and prevCount is the
         * last accepted reading.
         */
        private long delta;
        private long prevCount;

        public GaugeValue(long delta, long prevCount) {
            this.delta = delta;
            this.prevCount = prevCount;
        }

        void update(long nextCount) {
            // A reading below prevCount, as after a meter reset, is ignored: with prevCount 100
            // and delta 50, a reading of 40 leaves both unchanged, and a later reading of 150
            // gives delta 50.
            if (nextCount >= prevCount) {
                delta = nextCount - prevCount;
                prevCount = nextCount;
            }
        }

        void reset() {
            delta = 0;
            prevCount = 0;
        }

        long getDelta() {
            return delta;
        }

        @Override
        public String toString() {
            return "GaugeValue{" +
                    "delta=" + delta +
                    ", prevCount=" + prevCount +
                    '}';
        }
    }

    /**
     * runnable used to check periodically
     * if throttle cooldown has elapsed
     */
    private class ThrottleEvictor implements Runnable {

        @Override
        public void run() {
            // Runs on the evictor thread every PRUNE_PERIOD_MILLIS; pruneAndResume catches
            // RuntimeException so the schedule continues.
            pruneAndResume();
        }
    }

    /**
     * The address list is formatted with List.toString, giving a bracketed, comma-separated list
     * in the mail body.
     */
    private static String tmsgBodyFor(final List<IpAddress> addrs, final String minutes) {
        return String.format(THROTTLE_START_TEMPLATE, addrs, minutes);
    }
}
