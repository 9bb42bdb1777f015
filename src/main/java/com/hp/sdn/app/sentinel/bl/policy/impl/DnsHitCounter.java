/*
 * Counts DNS requests for one endpoint by marking each timestamp in a two-slot SimpleHitCounter
 * and reading back its rate for a given time.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.metric.SimpleHitCounter;

import java.io.Serializable;

public class DnsHitCounter implements Serializable {

    private static final int SLOTS = 2;
    private static final long serialVersionUID = 1L;
	
    private final SimpleHitCounter hitCounter;
	
	public DnsHitCounter() {
		hitCounter = new SimpleHitCounter(SLOTS);
	}
	
	public void incr(long ts) {
		hitCounter.mark(ts);
	}

	public int rate(long ts) {
		return hitCounter.rate(ts);
	}

}
