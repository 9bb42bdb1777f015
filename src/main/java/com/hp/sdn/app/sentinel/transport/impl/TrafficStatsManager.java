/*
 * Counts packets per source IP address in a sliding window and periodically turns the counts into
 * a ranking. The inner Ranker owns the window counter and a task on a caller-supplied scheduler.
 * Each run advances the window one slot, builds a fresh ranking, publishes it for getRanking, and
 * hands it with the current connection id to the ranking provider. start must be called before any
 * ranking is produced, and stop cancels the task.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.hp.sdn.app.sentinel.metric.IpRankings;
import com.hp.sdn.app.sentinel.metric.RankableIp;
import com.hp.sdn.app.sentinel.metric.SlidingWindowCounter;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrafficStatsManager implements TrafficStats {

	private static final Logger logger = LoggerFactory.getLogger(TrafficStatsManager.class.getName());
	private final Ranker ppsCounters;
	private final AtomicReference<IpRankings> currentRanking = new AtomicReference<IpRankings>(new IpRankings());
	RankingProviderImpl rp;
	/**
	 * Atomic because setConId may change it while the slider task reads it on a scheduler thread.
	 */
	private final AtomicInteger conid = new AtomicInteger(-1);
	public TrafficStatsManager(int windowLenSecs, int nSlots, 
			RankingProviderImpl rp, Integer conid) {
		ppsCounters = new Ranker(windowLenSecs, nSlots);
		this.rp = rp;
		this.conid.set(conid);
	}
	@Override
	public void update(IpAddress ip, int pkt_count, int byte_count) {
		// Rankings are built from packet counts alone; byte_count is not passed to the counter.
		ppsCounters.incrCountBy(ip, pkt_count);
	}

	@Override
	public List<RankableIp> getRanking() {
		// Empty until the slider task has run once, even though it is scheduled with no initial
		// delay.
		IpRankings r = currentRanking.get();
		return r.rank();
	}

	public void start(ScheduledExecutorService ses) {
		ppsCounters.startWindowSlider(ses);
	}

	public void stop() {
		ppsCounters.stop();
	}
	
	void setConId(int id) {
		logger.info("Received connection id {}" , id);
		conid.set(id);
	}
	
	class Ranker {
		private final long slotMillis ;
		private ScheduledFuture<?> schedHandle;
		private final SlidingWindowCounter<IpAddress> objCounter;

		/**
		 * 
		 * @param windowLenSecs window length in seconds
		 * @param nSlots number of slots in the window
		 */
		public Ranker(int windowLenSecs, int nSlots) {
			// Slot length in ms uses integer division: 60 s over 30 slots gives 2000 ms, and 10 s
			// over 3 slots gives 3333 ms. nSlots must be non-zero and the result positive, since
			// scheduleAtFixedRate rejects a period of 0.
			this.slotMillis = (windowLenSecs*1000)/nSlots ;
			objCounter = new SlidingWindowCounter<IpAddress>(nSlots);
		}

		void startWindowSlider(ScheduledExecutorService ses) {
			schedHandle = ses.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					Map<IpAddress,Long> counts = objCounter.getCountsAdvanceSlot();
					IpRankings rankings = new IpRankings();
					for(IpAddress ip : counts.keySet()) {
						rankings.updateWith(new RankableIp(counts.get(ip), ip));
					}
					List<RankableIp> rlst = rankings.rank();
					// The whole ranking is swapped in one step, so readers see either the previous
					// tick's ranking or this one, never a partly built one.
					TrafficStatsManager.this.currentRanking.set(rankings);
					TrafficStatsManager.this.rp.collectRanking(
							TrafficStatsManager.this.conid.get(), rlst);
				}
			}, 0, slotMillis, TimeUnit.MILLISECONDS);
		}

		void incrCount(IpAddress ip) {
			objCounter.incrCount(ip);
		}

		void incrCountBy(IpAddress ip, int count) {
			objCounter.incrCountBy(ip, count);
		}

		void stop() {
			// Does nothing when the slider was never started; cancel(true) may interrupt a run in
			// progress, and the scheduler itself is left for its owner to shut down.
			if( null != schedHandle)
				schedHandle.cancel(true);
		}
	}
}
