/*
 * Contract for recording per-source packet and byte counts and reading back a ranking of sources.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.hp.sdn.app.sentinel.metric.RankableIp;
import com.hp.util.ip.IpAddress;

import java.util.List;

public interface TrafficStats {
	public void update(IpAddress src,int pkt_count, int byte_count);
	public List<RankableIp> getRanking();
}
