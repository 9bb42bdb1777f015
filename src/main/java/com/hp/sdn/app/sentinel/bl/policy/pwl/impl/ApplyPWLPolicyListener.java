package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each run of a policy's apply job; the policy's other job listeners log their runs the
 * same way.
 */
public class ApplyPWLPolicyListener extends JobListenerSupport {

    private static final Logger LOG = LoggerFactory.getLogger(ApplyPWLPolicyListener.class.getName());

    private final String key;

    public ApplyPWLPolicyListener(String key) {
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
