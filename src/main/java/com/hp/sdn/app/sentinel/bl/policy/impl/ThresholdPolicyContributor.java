/*
 * Exposes threshold policies, which can be read, updated, enabled or disabled but never added or
 * deleted: addEntry and deleteEntry throw UnsupportedOperationException. Each update, and each
 * enable or disable that actually changes the state, is followed by a ThresholdChangeEvent. The
 * event carries the configuration of every threshold type, built from all stored entries, with
 * store defaults filling any type that has no entry. loadAll and the changing methods are
 * synchronized on this contributor, so the snapshot for an event is read under the same lock as
 * the change that caused it.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyCodec;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyType;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.ThresholdChangeEvent;
import com.hp.sdn.app.sentinel.model.ThresholdConfig;
import com.hp.sdn.app.sentinel.model.ThresholdType;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.json.JsonCodec;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the contributor for threshold policy
 *
 */
public class ThresholdPolicyContributor implements PolicyContributor<ThresholdPolicyType> {

	private static final Logger LOG = LoggerFactory.getLogger(ThresholdPolicyContributor.class
			.getName());
	final JsonCodec<ThresholdPolicyEntry> cdc = (JsonCodec) new ThresholdPolicyCodec();
	final ThresholdPolicyType policyType = new ThresholdPolicyType();
	final ThresholdPolicyStore store;
	final ApplicationContext appCtx;

	final String E_UNSUPPORTED = "Adding a new threshold policy is not supported ";
	final String E_NOT_FOUND = "Entry to update not found ";

	public ThresholdPolicyContributor(ThresholdPolicyStore store, ApplicationContext appCtx) {
		this.store = store;
		this.appCtx = appCtx;
	}

	public JsonCodec<? extends PolicyEntry<ThresholdPolicyType>> codec() {
		return this.cdc;
	}

	@Override
	public ThresholdPolicyType type() {
		return this.policyType;
	}

	public String addEntry(final PolicyEntry<ThresholdPolicyType> policy) {
		throw new UnsupportedOperationException(E_UNSUPPORTED);
	}

	public void deleteEntry(PolicyEntry<ThresholdPolicyType> policy) {
		throw new UnsupportedOperationException(E_UNSUPPORTED);
	}

	/**
	 * Reads through the store's findAllViaThrift; the lock is re-entered when called from within
	 * an update.
	 */
	public synchronized Iterable<PolicyEntry<ThresholdPolicyType>> loadAll() {
		return this.store.findAllViaThrift();
	}

	/**
	 * Unknown ids throw CompletionException INVALID; an entry that is not ENABLED is left alone
	 * and no event is posted.
	 */
	public synchronized void markDisabled(PolicyEntry<ThresholdPolicyType> policy) {

		PolicyEntry<ThresholdPolicyType> ent = this.store.find(policy.entryId());
		if (null == ent) {
			throw new CompletionException(CompletionException.FailureReason.INVALID, E_NOT_FOUND
					+ policy.entryId());
		}
		if (ent.state() == PolicyEntry.AdminState.ENABLED) {
			this.store.setState(PolicyEntry.AdminState.DISABLED, policy.entryId());
			fireChangeEvent();
		}

	}

	/**
	 * Same as markDisabled the other way: only an entry that is currently DISABLED is switched and
	 * announced.
	 */
	public synchronized void markEnabled(PolicyEntry<ThresholdPolicyType> policy) {

		PolicyEntry<ThresholdPolicyType> ent = this.store.find(policy.entryId());
		if (null == ent) {
			throw new CompletionException(CompletionException.FailureReason.INVALID, E_NOT_FOUND
					+ policy.entryId());
		}
		if (ent.state() == PolicyEntry.AdminState.DISABLED) {
			this.store.setState(PolicyEntry.AdminState.ENABLED, policy.entryId());
			fireChangeEvent();
		}

	}

	/**
	 * Requires a stored entry with the same id, then stores the given entry and always posts an
	 * event, even if no value changed.
	 */
	public synchronized void updateEntry(PolicyEntry<ThresholdPolicyType> policy) {

		PolicyEntry<ThresholdPolicyType> ent = this.store.find(policy.entryId());
		if (null == ent) {
			throw new CompletionException(CompletionException.FailureReason.INVALID, E_NOT_FOUND
					+ policy.entryId());
		}

		this.store.update((ThresholdPolicyEntry) policy);
		fireChangeEvent();
	}

	public PolicyEntry<ThresholdPolicyType> getPolicyEntry(String entryid) {
		return this.store.find(entryid);
	}

	private void fireChangeEvent() {
		appCtx.post(getEvent());
	}

	/**
	 * Built from a fresh loadAll, so the event reflects every stored threshold, not only the one
	 * just changed.
	 */
	private ThresholdChangeEvent getEvent() {

		Iterable<PolicyEntry<ThresholdPolicyType>> thresholds = loadAll();
		EnumMap<ThresholdType, ThresholdConfig> cfgs = loadConfig(thresholds);
		LOG.debug("ThresholdChangeEvent Payload:{}", cfgs);
		return new ThresholdChangeEvent(cfgs);

	}

	/**
	 * Example: the defaults hold types X and Y and the entries give only X, so the payload takes X
	 * from its entry and Y from the defaults, with an error logged for Y. When two entries share a
	 * type, the later one wins. Null entries return the defaults map itself.
	 */
	EnumMap<ThresholdType, ThresholdConfig> loadConfig(
			Iterable<PolicyEntry<ThresholdPolicyType>> entries) {

		EnumMap<ThresholdType, ThresholdConfig> defaults = this.store.defaultPolicies();

		if (null == entries) {
			LOG.error("NULL ThresholdPolicy entries received returning defaults");
			return defaults;
		}

		EnumMap<ThresholdType, ThresholdConfig> payload = new EnumMap<ThresholdType, ThresholdConfig>(
				ThresholdType.class);
		for (PolicyEntry<ThresholdPolicyType> pol : entries) {
			ThresholdConfig cfg = store.fromEntry(pol);
			payload.put(cfg.type(), cfg);
		}
		for (ThresholdType typ : defaults.keySet()) {
			if (payload.get(typ) == null) {
				LOG.error("Missing ThresholdPolicyEntry for type {} returning default", typ);
				payload.put(typ, defaults.get(typ));
			}
		}
		return payload;
	}

	/**
	 * Threshold entries refer to no artifacts here, so the list is empty for every id and kind.
	 */
	public List<String> usesArtifact(String id, PolicyArtifact artifact) {
		return Collections.emptyList();
	}

}
