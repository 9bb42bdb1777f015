package com.hp.sdn.app.sentinel.svcs.app;

import org.quartz.JobKey;
import org.quartz.TriggerKey;

/**
 * Names a policy's scheduler job, trigger and job listener from its id and the job's trigger
 * type, so that scheduling the same policy job again replaces it.
 */
public class ScheduleKeyBuilder {

    private static final String GROUP = "policy";

    public JobKey getPolicyJobkey(String entryId, TriggerType type) {
        return JobKey.jobKey(name(entryId, type), GROUP);
    }

    public TriggerKey getPolicyTriggerKey(String entryId, TriggerType type) {
        return TriggerKey.triggerKey(name(entryId, type), GROUP);
    }

    public String getPolicyListenerKey(String entryId, TriggerType type) {
        return GROUP + "." + name(entryId, type) + ".listener";
    }

    private static String name(String entryId, TriggerType type) {
        return entryId + "." + type;
    }
}
