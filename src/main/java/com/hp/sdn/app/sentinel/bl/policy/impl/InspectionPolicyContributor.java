/*
 * Manages DNS inspection policy entries: it checks each added or updated entry against the stored
 * ones, stamps its update time, writes it through the store and then posts a POLICY_CHANGED event
 * carrying the entry id. Every method that reads or changes stored entries, except usesArtifact,
 * is synchronized on the contributor, so a validation scan and the write that follows it happen as
 * one step. The default policy cannot be added, deleted or disabled here, but it can be updated
 * and enabled. loadAll hands out entries newest-updated first, and usesArtifact reports which
 * policies refer to a given artifact id.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.hp.sdn.app.sentinel.bl.api.policy.DnsInspectionPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.InspectionPolicyCodec;
import com.hp.sdn.app.sentinel.bl.api.policy.InspectionPolicyEntry;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.json.JsonCodec;

import java.util.ArrayList;
import java.util.List;

public class InspectionPolicyContributor implements
        PolicyContributor<DnsInspectionPolicy> {

    private static final String E_INVALID = "A duplicate policy with same parameters already exists";
    private static final String E_DUP_NAME= "A duplicate name already exists";
    private static final String E_INVALID_VGID = "Internal vlan group can only be applied to the Default policy";
    private static final String E_NO_PERM = "Default policy cannot be created, deleted or disabled";
    final JsonCodec<InspectionPolicyEntry> cdc = new InspectionPolicyCodec();

    final DnsInspectionPolicy policyType = new DnsInspectionPolicy();
    final InspectionPolicyStore store;
    final ApplicationContext appCtx;

    /**
     * Sorts by update time, largest first: entries updated at 100, 300 and 200 come back as 300,
     * 200, 100. The cast assumes every stored entry is an InspectionPolicyEntry.
     */
    private static final Ordering<PolicyEntry<DnsInspectionPolicy>> orderByUpdateTime = Ordering.natural().reverse().onResultOf(
            new Function<PolicyEntry<DnsInspectionPolicy>, Long>() {
                @Override
                public Long apply(PolicyEntry<DnsInspectionPolicy> input) {
                    InspectionPolicyEntry inp = (InspectionPolicyEntry)input;
                   return inp.getUpdateTime();
                }
            }
    );


    public InspectionPolicyContributor(final InspectionPolicyStore store, final ApplicationContext appCtx) {
        this.store = store;
        this.appCtx = appCtx;
    }

    /**
     * The update time is set to the creation time, so a new entry sorts by when it was created.
     * The store write and the event happen only after validation passes, and the caller's id is
     * returned unchanged.
     */
    public synchronized String addEntry(PolicyEntry<DnsInspectionPolicy> policy) {
        InspectionPolicyEntry pol = (InspectionPolicyEntry)policy;
        if(pol.isDefault()) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,E_NO_PERM);
        }
        validatePolicyEntry(pol);
        pol.setUpdateTime(pol.createdAt());
        store.update(pol);
        appCtx.post(getEvent(policy.entryId()));
        return policy.entryId();
    }

    public JsonCodec<? extends PolicyEntry<DnsInspectionPolicy>> codec() {
        return cdc;
    }

    /**
     * No validation is done on delete, and the event is posted after the store removes the entry.
     */
    public synchronized void deleteEntry(PolicyEntry<DnsInspectionPolicy> policy) {

        if(policy.isDefault()) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,E_NO_PERM);
        }
        store.delete(policy.entryId());
        appCtx.post(getEvent(policy.entryId()));

    }


    public synchronized PolicyEntry<DnsInspectionPolicy> getPolicyEntry(String entryid) {
        return store.find(entryid);

    }

    public synchronized Iterable<PolicyEntry<DnsInspectionPolicy>> loadAll() {
        return orderByUpdateTime.sortedCopy(store.findAll());
    }

    /**
     * The default check runs first, so even an unknown default id throws. An unknown non-default
     * id returns quietly without posting an event.
     */
    public synchronized void markDisabled(PolicyEntry<DnsInspectionPolicy> policy) {

        if(policy.isDefault()) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,E_NO_PERM);
        }

        PolicyEntry<DnsInspectionPolicy> entry =  store.find(policy.entryId());
        if(null==entry) {
            return ;
        } else {
            store.setState(PolicyEntry.AdminState.DISABLED, policy.entryId());
            appCtx.post(getEvent(policy.entryId()));
        }
    }

    /**
     * There is no default check, so the default policy can be enabled. The state changes only for
     * a stored entry, but the event is posted either way.
     */
    public synchronized  void markEnabled(PolicyEntry<DnsInspectionPolicy> policy) {
        PolicyEntry<DnsInspectionPolicy> entry =  store.find(policy.entryId());
        if(null!=entry) {
            store.setState(PolicyEntry.AdminState.ENABLED, policy.entryId());
        }
        appCtx.post(getEvent(policy.entryId()));
    }

    @Override
    public DnsInspectionPolicy type() {
        return policyType;
    }

    /**
     * Unlike addEntry there is no default check, so the default policy can be updated. The update
     * time becomes the current time in milliseconds, which moves the entry to the front of
     * loadAll.
     */
    public synchronized void updateEntry(PolicyEntry<DnsInspectionPolicy> policy) {
        InspectionPolicyEntry pol = (InspectionPolicyEntry)policy;
        validatePolicyEntry(pol);
        pol.setUpdateTime(System.currentTimeMillis());
        store.update(pol);
        appCtx.post(getEvent(policy.entryId()));
    }

    /**
     * Only a default policy may use the vlan group "default-id". Each stored entry with a
     * different id is then compared with this one, so an update never clashes with its own stored
     * copy. Names are compared first and ignore case ("Guest" against "guest" gives E_DUP_NAME),
     * and equals() is only consulted when the names differ.
     */
    private void validatePolicyEntry(PolicyEntry<DnsInspectionPolicy> policyEntry) {

        InspectionPolicyEntry pol = (InspectionPolicyEntry)policyEntry;
        String vgid = pol.getVlanGroupId();
        if(!pol.isDefault() && vgid.equals("default-id")) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,E_INVALID_VGID);
        }
        // loadAll is synchronized too, but the callers already hold the lock, and Java locks are
        // reentrant.
        Iterable<PolicyEntry<DnsInspectionPolicy>> existingEntries = loadAll();
        for (PolicyEntry<DnsInspectionPolicy> existingEntry : existingEntries) {
            InspectionPolicyEntry exEnt = (InspectionPolicyEntry) existingEntry;

            if (!exEnt.entryId().equals(pol.entryId())) {
               if(exEnt.name().equalsIgnoreCase(pol.name())) {
                   throw new CompletionException(CompletionException.FailureReason.INVALID,E_DUP_NAME);
                } else {
                   if (exEnt.equals(pol)) {
                       throw new CompletionException(CompletionException.FailureReason.INVALID,E_INVALID);
                    }
                }
            }
        }

    }

    /**
     * Collects the names of policies whose id field for the given artifact kind equals id, in
     * loadAll order. Artifact kinds not tested below always give an empty list.
     */
    public List<String> usesArtifact(String id,PolicyArtifact artifact) {
        List<String> retLst= new ArrayList<String>();
        Iterable<PolicyEntry<DnsInspectionPolicy>> existingEntries = loadAll();
        for(PolicyEntry<DnsInspectionPolicy> existingEntry : existingEntries) {
            InspectionPolicyEntry exEnt = (InspectionPolicyEntry)existingEntry;

            if(artifact==PolicyArtifact.SCHEDULE) {
                if(id.equals(exEnt.getScheduleId())) {
                    retLst.add(exEnt.name());
                }
            } else if(artifact== PolicyArtifact.BLACKLIST) {
                if(id.equals(exEnt.getBlackListId())) {
                    retLst.add(exEnt.name());
                }
            } else if(artifact== PolicyArtifact.GRAYLIST) {
                if(id.equals(exEnt.getGreyListId())) {
                    retLst.add(exEnt.name());
                }
            }
            else if(artifact== PolicyArtifact.THREATDV_FILTER) {
                if(id.equals(exEnt.getRepdvFilterId())) {
                    retLst.add(exEnt.name());
                }
            }
            else if(artifact== PolicyArtifact.VLAN_GROUP) {
                if(id.equals(exEnt.getVlanGroupId())) {
                    retLst.add(exEnt.name());
                }
            }
        }
        return retLst;

    }

    /**
     * Every change posts the same event type, and only the entry id tells listeners which policy
     * changed.
     */
    PolicyArtifactChangeEvent getEvent(String id) {
        return new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.POLICY_CHANGED,id);
    }


}
