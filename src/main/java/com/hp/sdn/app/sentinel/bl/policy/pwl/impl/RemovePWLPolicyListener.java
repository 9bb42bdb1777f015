package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each run of a policy's remove job; after its last run (the schedule has ended) the loaded
 * entry of the policy is dropped.
 */
public class RemovePWLPolicyListener extends JobListenerSupport {

    private static final Logger LOG = LoggerFactory.getLogger(RemovePWLPolicyListener.class.getName());

    private final String key;
    private final PriorityWhiteListPolicyLoader loader;
    private final String entryId;

    public RemovePWLPolicyListener(String key, PriorityWhiteListPolicyLoader loader, String entryId) {
        this.key = key;
        this.loader = loader;
        this.entryId = entryId;
    }

    @Override
    public String getName() {
        return key;
    }

    @Override
    public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException e) {
        if (e != null) {
            LOG.error("PWL job {} failed", ctx.getJobDetail().getKey(), e);
        } else {
            LOG.info("PWL job {} done", ctx.getJobDetail().getKey());
        }
        if (ctx.getNextFireTime() == null) {
            loader.unload(entryId);
        }
    }
}
