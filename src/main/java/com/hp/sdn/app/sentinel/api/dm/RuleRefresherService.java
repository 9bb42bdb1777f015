package com.hp.sdn.app.sentinel.api.dm;

/**
 * The service that re-sends each datapath's DNS divert rule on an interval, with a hard timeout,
 * so that rules expire on their own once the application stops refreshing them.
 */
public interface RuleRefresherService {
}
