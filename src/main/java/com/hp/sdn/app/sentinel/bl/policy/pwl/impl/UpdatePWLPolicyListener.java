package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

/**
 * Logs the run of a policy's one-time update job.
 */
public class UpdatePWLPolicyListener extends ApplyPWLPolicyListener {

    public UpdatePWLPolicyListener(String key) {
        super(key);
    }
}
