package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;

/**
 * Schedules the flow rules of priority white list policies on the switches of their VLANs and
 * downstream switches.
 */
public interface PriorityWhiteListService {

    /** Schedules the policy's apply (and remove) jobs. */
    void applyPWLPolicy(PriorityWhiteListPolicyEntry policy);

    /** Cancels the policy's jobs and removes its rules once. */
    void deletePWLPolicy(String entryId, String scheduleId);

    /** Replaces the policy's jobs and rules by those of its new version, after a change of that type. */
    void updatePWLPolicy(PriorityWhiteListPolicyEntry newpolicy, PolicyArtifactChangeEvent.Type changeType);
}
