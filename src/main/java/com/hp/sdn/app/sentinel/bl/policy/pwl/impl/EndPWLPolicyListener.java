package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Drops the loaded entry of a deleted or disabled policy once its one-time remove job has run.
 */
public class EndPWLPolicyListener extends ApplyPWLPolicyListener {

    private final PriorityWhiteListPolicyLoader loader;
    private final String entryId;

    public EndPWLPolicyListener(String key, PriorityWhiteListPolicyLoader loader, String entryId) {
        super(key);
        this.loader = loader;
        this.entryId = entryId;
    }

    /** Whether the job that ran was its last run; a one-time job's only run is. */
    protected boolean lastRun(JobExecutionContext ctx) {
        return true;
    }

    @Override
    public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException e) {
        super.jobWasExecuted(ctx, e);
        if (lastRun(ctx)) {
            loader.unload(entryId);
        }
    }
}
