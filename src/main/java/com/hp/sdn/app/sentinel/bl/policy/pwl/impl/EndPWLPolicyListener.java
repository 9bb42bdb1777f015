package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the loaded entry of a deleted or disabled policy once its one-time remove job has run.
 */
public class EndPWLPolicyListener extends JobListenerSupport {

    private static final Logger LOG = LoggerFactory.getLogger(EndPWLPolicyListener.class.getName());

    private final String key;
    private final PriorityWhiteListPolicyLoader loader;
    private final String entryId;

    public EndPWLPolicyListener(String key, PriorityWhiteListPolicyLoader loader, String entryId) {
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
        loader.unload(entryId);
    }
}
