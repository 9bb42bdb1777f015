package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the run of a policy's one-time update job.
 */
public class UpdatePWLPolicyListener extends JobListenerSupport {

    private static final Logger LOG = LoggerFactory.getLogger(UpdatePWLPolicyListener.class.getName());

    private final String key;

    public UpdatePWLPolicyListener(String key) {
        this.key = key;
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
    }
}
