/*
 * Manages priority white list policy entries: it adds, updates, deletes, enables and disables them
 * in the store, and posts a PolicyArtifactChangeEvent after each store change. Add and update
 * first run validateParameters. It checks that the referenced white list, VLAN group and schedule
 * exist and that every downstream switch is a discovered device. It also checks that the entry
 * does not clash with another stored entry by name, by equality or by overlapping schedule.
 * isOverlapping decides schedule clashes and needs time of day, date range and weekday to overlap
 * at once.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicyCodec;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicyEntry;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.policy.PolicyArtifact;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.ip.IpAddress;
import com.hp.util.json.JsonCodec;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * This is the contributor for Priority White List policy
 */
public class PriorityWhiteListPolicyContributor implements PolicyContributor<PriorityWhiteListPolicy> {

    final JsonCodec<PriorityWhiteListPolicyEntry> cdc = (JsonCodec) new PriorityWhiteListPolicyCodec();
    final PriorityWhiteListPolicy policyType = new PriorityWhiteListPolicy();
    final PriorityWhiteListPolicyStore store;
    final ApplicationContext appCtx;
    final VlanGroupService vlanGrpSvc;
    final ScheduleConfigService scs;
    final CustomListConfigService custListSvc;
    final DeviceManagement deviceMgr;

    private static final String E_INVALID = "A duplicate policy with same parameters already exists";
    private static final String E_DUP_NAME = "A policy with same name already exists";
    private static final String E_OVERLAPPING_POL = "This policy overlaps with an existing policy - ";
    private static final String E_FAILED = "Failed to create the policy. ";
    private static final String E_DEF = "Default policy cannot be created";
    /**
     * Fixed anchor at the epoch for isOverlapping: every LocalTime lands on this same day and
     * every LocalDate gets this same time of day, so each pair of intervals compares only times or
     * only dates.
     */
    private static final Instant CONSTANT = new Instant(0);

    public PriorityWhiteListPolicyContributor(PriorityWhiteListPolicyStore store, ApplicationContext appCtx,
			VlanGroupService vlanGrpSvc, ScheduleConfigService scs, CustomListConfigService custListSvc,
			DeviceManagement deviceMgr) {
        this.store = store;
        this.appCtx = appCtx;
        this.vlanGrpSvc = vlanGrpSvc;
        this.scs = scs;
        this.custListSvc = custListSvc;
		this.deviceMgr = deviceMgr;
    }

    @Override
    public PriorityWhiteListPolicy type() {
        return policyType;
    }

    public JsonCodec<? extends PolicyEntry<PriorityWhiteListPolicy>> codec() {
        return cdc;
    }

    /**
     * Default entries are refused at once. Validation runs before the store write, so a rejected
     * entry is never stored or announced. The returned id is the one the entry already carried.
     */
    public String addEntry(PolicyEntry<PriorityWhiteListPolicy> policy) {
        if (policy.isDefault()) {
			throw new CompletionException(CompletionException.FailureReason.INVALID, E_DEF);
        }
        validateParameters(policy);
        store.update((PriorityWhiteListPolicyEntry) policy);
        appCtx.post(new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.PWL_ADDED,
                policy.entryId()));
        return policy.entryId();
    }

    /**
     * Same validation, store write and event as addEntry, but without the default check and with a
     * PWL_UPDATED event.
     */
    public void updateEntry(PolicyEntry<PriorityWhiteListPolicy> policy) {
        validateParameters(policy);        
        store.update((PriorityWhiteListPolicyEntry) policy);
        appCtx.post(new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.PWL_UPDATED,
                policy.entryId()));
    }

    /**
     * No validation or existence check is made here; the event payload joins entry id and schedule
     * id with a semicolon, e.g. "p1;s7".
     */
    public void deleteEntry(PolicyEntry<PriorityWhiteListPolicy> policy) {
        PriorityWhiteListPolicyEntry pwlPolicy = (PriorityWhiteListPolicyEntry) policy;
        store.delete(pwlPolicy.entryId());
        appCtx.post(new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.PWL_DELETED,
                pwlPolicy.entryId() + ";" + pwlPolicy.getScheduleId()));
    }

    public PolicyEntry<PriorityWhiteListPolicy> getPolicyEntry(String entryid) {
        return store.find(entryid);
    }

    public Iterable<PolicyEntry<PriorityWhiteListPolicy>> loadAll() {
        return store.findAll();
    }

    /**
     * An unknown id is silently ignored, with no state change and no event; a known one is set
     * ENABLED and announced even if it was already enabled.
     */
    public void markEnabled(PolicyEntry<PriorityWhiteListPolicy> policy) {
        PolicyEntry<PriorityWhiteListPolicy> entry = store.find(policy.entryId());
        if (entry != null) {
            store.setState(PolicyEntry.AdminState.ENABLED, policy.entryId());
            appCtx.post(new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.PWL_ENABLED,
                    policy.entryId()));
        }
    }

    /**
     * Mirrors markEnabled: unknown ids do nothing, and known ones become DISABLED with a
     * PWL_DISABLED event.
     */
    public void markDisabled(PolicyEntry<PriorityWhiteListPolicy> policy) {
        PolicyEntry<PriorityWhiteListPolicy> entry = store.find(policy.entryId());
        if (entry != null) {
            store.setState(PolicyEntry.AdminState.DISABLED, policy.entryId());
            appCtx.post(new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.PWL_DISABLED,
                    policy.entryId()));
        }
    }

    /**
     * Collects the names of stored policies whose reference of the given artifact kind equals id;
     * any other artifact kind, or an unused id, gives an empty list.
     */
    public List<String> usesArtifact(String id, PolicyArtifact artifact) {
        List<String> retLst = new ArrayList<>();
        for (PolicyEntry<PriorityWhiteListPolicy> existingEntry : loadAll()) {
            PriorityWhiteListPolicyEntry exEnt = (PriorityWhiteListPolicyEntry) existingEntry;
            if (artifact == PolicyArtifact.SCHEDULE) {
                if (id.equals(exEnt.getScheduleId())) {
                    retLst.add(exEnt.name());
                }
            } else if (artifact == PolicyArtifact.PRIORITY_WHITELIST) {
                if (id.equals(exEnt.getPriorityWhiteListId())) {
                    retLst.add(exEnt.name());
                }
            } else if (artifact == PolicyArtifact.VLAN_GROUP) {
                if (id.equals(exEnt.getVlanGroupId())) {
                    retLst.add(exEnt.name());
                }
            }
        }

        return retLst;
    }

    /**
     * Throws CompletionException with reason INVALID at the first failed check, in this order:
     * white list, VLAN group, schedule, downstream switches, then comparisons against every other
     * stored entry.
     */
    private void validateParameters(PolicyEntry<PriorityWhiteListPolicy> policy) {
        
    	PriorityWhiteListPolicyEntry pwlPolicy = (PriorityWhiteListPolicyEntry) policy;
    	String priorityWhiteListId = pwlPolicy.getPriorityWhiteListId();
        String scheduleId = pwlPolicy.getScheduleId();
        String vlanGroupId = pwlPolicy.getVlanGroupId();
		Set<IpAddress> downStreamSwitches = pwlPolicy.getDownStreamSwitches();

		if (null == custListSvc.getMetaData(priorityWhiteListId)) {
			throw new CompletionException(CompletionException.FailureReason.INVALID,
					"Invalid Priority White List");
		}

		if (null == vlanGrpSvc.findById(vlanGroupId)) {
			throw new CompletionException(CompletionException.FailureReason.INVALID,
					"Invalid Vlan Group");
		}

		if (null == scs.findById(scheduleId)) {
			throw new CompletionException(CompletionException.FailureReason.INVALID,
					"Invalid Schedule");
		}

		// IP addresses of all currently known devices go into a set so each downstream switch is a
		// single lookup; an empty downstream set passes.
		Set<NetworkDevice> devices = deviceMgr.getDevices();
		Set<IpAddress> discorvedDevices = new HashSet<>();

		for (NetworkDevice nd : devices) {
			discorvedDevices.add(nd.getIpAddress());
		}

		for (IpAddress downStreamSwitch : downStreamSwitches) {
			if (!discorvedDevices.contains(downStreamSwitch)) {
				throw new CompletionException(CompletionException.FailureReason.INVALID,
						"Invalid Down Stream Switch " + downStreamSwitch
								+ ". It is not discovered by Network Protector");
			}
		}

		for (PolicyEntry<PriorityWhiteListPolicy> existingEntry : loadAll()) {
			PriorityWhiteListPolicyEntry exEnt = (PriorityWhiteListPolicyEntry) existingEntry;

			// Skips the stored copy of the entry being validated, so an update is not rejected for
			// matching itself.
			if (exEnt.entryId().equals(policy.entryId())) {
				continue;
			}

			// Names compare ignoring case, so "Lab" and "lab" clash; this runs before the equality
			// check, so a same-named duplicate reports the name error.
			if (exEnt.name().equalsIgnoreCase(policy.name())) {
				throw new CompletionException(CompletionException.FailureReason.INVALID,
						E_FAILED + E_DUP_NAME);
			}

			if (exEnt.equals(policy)) {
				throw new CompletionException(CompletionException.FailureReason.INVALID,
						E_FAILED + E_INVALID);
			}

			// Schedules are compared only when both entries name the same white list and the same
			// VLAN group; entries that differ in either never clash on time.
			if (exEnt.getPriorityWhiteListId().equals(pwlPolicy.getPriorityWhiteListId())
					&& exEnt.getVlanGroupId().equals(pwlPolicy.getVlanGroupId())) {
				// A "default-always-uid" schedule on either side clashes with any entry for the
				// same white list and VLAN group, without looking at times.
				if ("default-always-uid".equals(exEnt.getScheduleId())) {
					throw new CompletionException(CompletionException.FailureReason.INVALID,
							E_FAILED + E_OVERLAPPING_POL + exEnt.name());
				} else if (pwlPolicy.getScheduleId().equals(
						"default-always-uid")) {
					throw new CompletionException(CompletionException.FailureReason.INVALID,
							E_FAILED+ E_OVERLAPPING_POL+ exEnt.name());
				} else {
					ScheduleInfo exScheduleInfo = scs.findById(exEnt
							.getScheduleId());
					ScheduleInfo newScheduleInfo = scs.findById(pwlPolicy
							.getScheduleId());

					if (isOverlapping(exScheduleInfo, newScheduleInfo)) {
						throw new CompletionException(
								CompletionException.FailureReason.INVALID,
								E_FAILED + E_OVERLAPPING_POL + exEnt.name());
					}
				}

			}
		}
    }

    /**
     * Returns true only when the time windows, the date ranges and the weekday sets all overlap.
     * Example: existing 09:00–12:00 on Mon and Wed over ten days, new 11:00–13:00 on Wed starting
     * on the fifth of those days. The times share 11–12, the dates share six days and Wed is
     * common, so the result is true.
     */
    private boolean isOverlapping(ScheduleInfo exScheduleInfo,
            ScheduleInfo newScheduleInfo) {
        boolean overlap = true;

        LocalTime exfromTime = exScheduleInfo.getFromTime();
        LocalTime extoTime = exScheduleInfo.getToTime();
        LocalTime newfromTime = newScheduleInfo.getFromTime();
        LocalTime newtoTime = newScheduleInfo.getToTime();

        // Joda intervals are half-open, so windows that only touch, such as 09:00–12:00 and
        // 12:00–15:00, do not overlap; a from time later than the to time makes the Interval
        // constructor throw IllegalArgumentException.
        Interval exTimeInterval = new Interval(exfromTime.toDateTime(CONSTANT), extoTime.toDateTime(CONSTANT));
        Interval newTimeInterval = new Interval(newfromTime.toDateTime(CONSTANT), newtoTime.toDateTime(CONSTANT));

        boolean timeOverlap = exTimeInterval.overlaps(newTimeInterval);

        LocalDate exstartDate = exScheduleInfo.getStartDate();
        LocalDate exendDate = exScheduleInfo.getEndDate();
        LocalDate newstartDate = newScheduleInfo.getStartDate();
        LocalDate newendDate = newScheduleInfo.getEndDate();

        // The end date is included, so a range ending on the day another starts overlaps it.
        // startDate must not be after endDate.
        Interval exDateInterval = new Interval(exstartDate.toDateTime(CONSTANT), exendDate.plusDays(1).toDateTime(CONSTANT));
        Interval newDateInterval = new Interval(newstartDate.toDateTime(CONSTANT), newendDate.plusDays(1).toDateTime(CONSTANT));

        boolean dateOverlap = exDateInterval.overlaps(newDateInterval);

        EnumSet<Days> exdaysOfWeek = exScheduleInfo.getDaysOfWeek();
        EnumSet<Days> newdaysOfWeek = newScheduleInfo.getDaysOfWeek();

        // Stays false when either weekday set is empty, so such a schedule never overlaps
        // anything.
        boolean dayOverlap = false;

        for (Days newDay : newdaysOfWeek) {
            if (exdaysOfWeek.contains(newDay)) {
                dayOverlap = true;
                break;
            }

        }

        // Together the first three checks give false whenever time or date fails to overlap; the
        // last check covers time and date both overlapping with no shared weekday.
        if (timeOverlap && !dateOverlap) {
            overlap = false;
        }

        if (!timeOverlap && dateOverlap) {
            overlap = false;
        }

        if (!timeOverlap && !dateOverlap) {
            overlap = false;
        }

        if (timeOverlap && dateOverlap && !dayOverlap) {
            overlap = false;
        }

        return overlap;
    }

}
