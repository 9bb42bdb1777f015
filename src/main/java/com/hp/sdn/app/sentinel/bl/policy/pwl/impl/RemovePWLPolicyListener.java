package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import org.quartz.JobExecutionContext;

/**
 * Logs each run of a policy's remove job; after its last run (the schedule has ended) the loaded
 * entry of the policy is dropped.
 */
public class RemovePWLPolicyListener extends EndPWLPolicyListener {

    public RemovePWLPolicyListener(String key, PriorityWhiteListPolicyLoader loader, String entryId) {
        super(key, loader, entryId);
    }

    @Override
    protected boolean lastRun(JobExecutionContext ctx) {
        return ctx.getNextFireTime() == null;
    }
}
