/*
 * Builds a CustomEntrySearcher from every stored inspection policy. Schedules are loaded once into
 * a LoaderContextImpl, then each policy is passed to four containers (blacklist, graylist,
 * whitelist and VLAN group). Each container ignores policies that are not enabled and expands the
 * policy's referenced list or filter into its own entries. After all policies are processed, any
 * VLAN group with at least one VLAN that the VLAN group container still lacks is given an entry
 * holding only the minimal threat filter. Every load builds new containers, so a reload never
 * carries entries over from a previous one.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.BlackListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListContainer;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.DnsInspectionPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.GrayListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.InspectionPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.LoaderContext;
import com.hp.sdn.app.sentinel.bl.api.policy.TpFilterEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.VlanGroupEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.WhiteListEntry;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.utils.IOUtils;
import com.hp.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectionPolicyLoader {

    private static final Logger LOG = LoggerFactory.getLogger(InspectionPolicyLoader.class.getName());

    private final CustomListConfigService clc;
    private final ScheduleConfigService schedSvc;
    private final VlanGroupService vgsvc;
    private final InspectionPolicyContributor contrib;
    /**
     * A single instance is shared by every fallback VLAN group entry: enabled, on the always
     * schedule, with NOTIFY as the action and "tp-minimal-filter-id" as the filter id.
     */
    private final TpFilterEntry noneEnt = new TpFilterEntry(true, ScheduleInfo.ALWAYS_INSTANCE, Entry.Action.NOTIFY,"tp-minimal-filter-id");

    public InspectionPolicyLoader(final CustomListConfigService clc, final ScheduleConfigService schedSvc, final VlanGroupService vgsvc, InspectionPolicyContributor contrib) {
        this.clc = clc;
        this.schedSvc = schedSvc;
        this.vgsvc = vgsvc;
        this.contrib = contrib;
    }

    public CustomEntrySearcher load() {
        // Policies come newest-updated first, so each container appends its entries in that order.
        Iterable<PolicyEntry<DnsInspectionPolicy>> polEntries = this.contrib.loadAll();
        // Building the context reads every schedule once, so all policies in this load see the
        // same schedule snapshot.
        LoaderContextImpl loadCtx = new LoaderContextImpl(clc, schedSvc, vgsvc);
        InspectionPolicyLoader.BlackListContainer blc = new InspectionPolicyLoader.BlackListContainer();
        InspectionPolicyLoader.GrayListContainer glc = new InspectionPolicyLoader.GrayListContainer();
        InspectionPolicyLoader.WhiteListContainer wlc = new InspectionPolicyLoader.WhiteListContainer();
        InspectionPolicyLoader.VlanGroupEntryContainer vlc = new InspectionPolicyLoader.VlanGroupEntryContainer();

        for (PolicyEntry<DnsInspectionPolicy> pol : polEntries) {

            InspectionPolicyEntry policy = (InspectionPolicyEntry)pol;
            blc.load(policy, loadCtx);
            glc.load(policy, loadCtx);
            wlc.load(policy, loadCtx);
            vlc.load(policy, loadCtx);

        }

        // vlan groups without an enabled policy get the minimal filter
        List<VlanGroup> allVgs = vgsvc.loadAll();
        // One VlanGroupEntry is shared by all VLANs of a group. A group with no VLANs gets
        // nothing, because addVge is only called inside the VLAN loop.
        for(VlanGroup vg : allVgs) {
            if(!vlc.hasVge(vg.uid())) {
                 VlanGroupEntry vgent = new VlanGroupEntry(vg.uid(),vg.getName());
                 vgent.addFilterId("tp-minimal-filter-id",noneEnt);
                 for(Integer vlan : vg.getVlans()) {
                     vlc.addVge(vg.uid(),vgent,vlan);
                 }
            }

        }


        return new CustomEntrySearcher(blc, glc, wlc, vlc);
    }

    /**
     * No state is kept between calls apart from the services, so this is a complete rebuild.
     */
    public CustomEntrySearcher reload() {
             return load();
    }

    /**
     * Collects blacklist entries across all policies. counts maps each blacklist id to its domain
     * count and is filled only once per id, even when several policies use that list.
     */
    static class BlackListContainer implements CustomListContainer {

        private final List<BlackListEntry> blEntries = new ArrayList<BlackListEntry>();
        private final HashMap<String,Integer> counts= new HashMap<String, Integer>();


        public BlackListContainer() {

        }

        @Override
        public List<BlackListEntry> getEntries() {
            return this.blEntries;
        }

        public Entry.DictionaryType type() {
            return Entry.DictionaryType.CUSTOM_BLACKLIST;
        }

        public void load(InspectionPolicyEntry ipe, LoaderContextImpl ctx) {

            boolean enabled = (ipe.state()== PolicyEntry.AdminState.ENABLED);
            if(enabled) {
                String vlanGroupId = ipe.getVlanGroupId();
                String blackListId = ipe.getBlackListId();
                Entry.Action act = Entry.Action.fromValue(ipe.getActions());
                String SchedId = ipe.getScheduleId();
                // The schedule is checked before the blacklist id, so a policy with an unknown
                // schedule id is skipped and logged as an error even when it names no blacklist.
                ScheduleInfo sched = ctx.findById(SchedId);
                if (null == sched) {
                    LOG.error("NULL schedule for id {}", SchedId);
                    return;
                }
                if(Strings.isNullOrEmpty(blackListId)) {
                    LOG.debug("NULL or empty blacklistid for policy {} skipping..",ipe.name());
                    return;
                }
                // Each pair holds a domain name and a flag saying whether that domain is switched
                // on.
                List<Pair<String,Boolean>> entries = ctx.clcSvc().getDomains(blackListId);
                // The first policy to use a list records its size, and later policies using the
                // same id leave it as it is.
                if(null==counts.get(blackListId)){
                     counts.put(blackListId,entries.size());
                    LOG.debug("Processed Blacklist ID:{} with entries count:[{}]",blackListId,entries.size());
                }

                if (null != entries && !entries.isEmpty()) {
                    for (Pair<String,Boolean> entry : entries) {
                        // One entry is added per policy and switched-on domain, tagged with that
                        // policy's VLAN group, action and schedule.
                        if (!entry.getSecond()) continue;
                        BlackListEntry ble = new BlackListEntry(vlanGroupId, blackListId, entry.getFirst(),act,sched, enabled);
                        LOG.debug("Adding BlacklistEntry with vgid:{}, blid:{},dname:{},act:{},sched:{},enabled:{}",vlanGroupId,blackListId,entry.getFirst(),act,sched.getName(),enabled);
                        blEntries.add(ble);
                    }
                } else {
                    LOG.info("No blacklist entries found for policy NAME:{}  BLID: {} skipping..",ipe.name(),blackListId);
                }

           } else {
                LOG.debug("Policy [{}] not enabled skipping", ipe);
           }

        }

        /**
         * Sums domain counts over distinct list ids, including switched-off domains. For example,
         * list A with 3 domains (one off) used by two policies, plus list B with 2 domains, gives
         * a count of 5, while blEntries holds 2+2+2 = 6 entries.
         */
        @Override
        public int count() {
            int accum = 0;
            for(Integer count : counts.values()) {
                 accum+=count;
            }
            return accum;
        }


        @Override
        public List<BlackListEntry> findEntries(String domainName) {
            return searchFor(domainName,blEntries);
        }
    }


    /**
     * Works like the blacklist container, but keeps the running total in count, which is increased
     * at the same moment an id is first recorded in counts.
     */
    static class GrayListContainer implements CustomListContainer {

        private final List<GrayListEntry> glEntries = new ArrayList<GrayListEntry>();
        private final HashMap<String,Integer> counts= new HashMap<String, Integer>();
        private int count;

        public GrayListContainer() {

        }

        @Override
        public List<GrayListEntry> getEntries() {
            return this.glEntries;
        }

        public Entry.DictionaryType type() {
            return Entry.DictionaryType.CUSTOM_GRAYLIST;
        }

        public void load(InspectionPolicyEntry ipe, LoaderContextImpl ctx) {
            boolean enabled = (ipe.state()== PolicyEntry.AdminState.ENABLED);
            // Past this point enabled is always true, so every graylist entry is created as
            // enabled.
            if(!enabled) return;

            String vlanGroupId = ipe.getVlanGroupId();
            String grayListId = ipe.getGreyListId();
            Entry.Action act = Entry.Action.fromValue(ipe.getActions());
             String SchedId = ipe.getScheduleId();
             // The schedule lookup comes before the graylist id check, just as in the blacklist
             // container.
             ScheduleInfo sched = ctx.findById(SchedId);
            if(null==sched) {
                 LOG.error("NULL schedule for id {}",SchedId);
                 return;
             }
            if(Strings.isNullOrEmpty(grayListId)) {
                 LOG.debug("NULL or empty graylistid for policy {} skipping..",ipe.name());
                 return;
             }

            List<Pair<String,Boolean>> entries = ctx.clcSvc().getDomains(grayListId);
            if(null==counts.get(grayListId)){
                 counts.put(grayListId,entries.size());

                count+=entries.size();
                 LOG.debug("Processed Graylist ID:{} with entries count:[{}]",grayListId,entries.size());

            }

            if (null != entries && !entries.isEmpty()) {
                for (Pair<String,Boolean> entry : entries) {
                     if (!entry.getSecond()) continue;
                     GrayListEntry gle = new GrayListEntry(vlanGroupId, grayListId, entry.getFirst(),act,sched, enabled);
                     LOG.debug("Adding GraylistEntry with vgid:{}, blid:{},dname:{},act:{},sched:{},enabled:{}",vlanGroupId,grayListId,entry.getFirst(),act,sched.getName(),enabled);
                     this.glEntries.add(gle);
                }
            } else {
                 LOG.debug("No graylist entries found for policy {} skipping..",ipe.name());
            }

        }

        @Override
        public int count() {
            return count;
        }

        @Override
        public List<GrayListEntry> findEntries(String domainName) {
             return searchFor(domainName,glEntries);
        }
    }

    /**
     * Holds one entry per VLAN group id. Each entry collects the filter of every enabled policy on
     * that group, and a second map links each VLAN id to its group's entry.
     */
    static class VlanGroupEntryContainer implements CustomListContainer {

        private final Map<String,VlanGroupEntry> vgLst;
        private final Map<Integer,VlanGroupEntry> vgByVid;

        private VlanGroupEntry def;

        public VlanGroupEntryContainer() {
            this.vgLst = new HashMap<String,VlanGroupEntry>();
            vgByVid = new HashMap<Integer,VlanGroupEntry>();
        }

        @Override
        public List<VlanGroupEntry> getEntries() {
            return ImmutableList.copyOf(vgLst.values());
        }

        public Entry.DictionaryType type() {
            return Entry.DictionaryType.TP_BLACKLIST;
        }
        /**
         * load() calls this to find groups that no policy has filled.
         */
        boolean hasVge(String vgid) {
            return this.vgLst.containsKey(vgid);
        }
        /**
         * Called once for each VLAN of a group. Putting the same entry under the same group id
         * again leaves vgLst unchanged.
         */
        void addVge(String vgid,VlanGroupEntry vge,Integer vlan) {
             vgLst.put(vgid,vge);
             vgByVid.put(vlan,vge);
        }

        /**
         * The checks run in this order: enabled state, filter id, VLAN group, schedule. A null or
         * empty filter id is only logged, and processing continues with it.
         */
        public void load(InspectionPolicyEntry ipe, LoaderContextImpl ctx) {
            LOG.info("VlanGroupEntry Processing Policy {}",ipe.name());
            boolean enabled = (ipe.state()== PolicyEntry.AdminState.ENABLED);
            if(!enabled) {
                LOG.info("Policy Name={} disabled skipping",ipe.name());
                return;
            }
            String filterId = ipe.getRepdvFilterId();

            if(Strings.isNullOrEmpty(filterId)) {
                LOG.info("NULL or Empty filter ID Policy Name={} ID={}",ipe.name(),ipe.entryId());

            }
            VlanGroupService vgsvc = ctx.vgSvc();
            String vlanGroupId = ipe.getVlanGroupId();
            // findById is called before the null test on vlanGroupId, and the policy is skipped if
            // either the id or the group is null.
            VlanGroup vg = vgsvc.findById(vlanGroupId);
            if(null==vlanGroupId || null==vg) {
                LOG.warn("Invalid vlangroupid {} skipping", vlanGroupId);
                return;
            }

            String SchedId = ipe.getScheduleId();
            ScheduleInfo sched = ctx.findById(SchedId);
            if(null==sched) {
                LOG.error("NULL schedule for id {}",SchedId);
                return;
            }
            String vgname = vg.getName();

            Entry.Action act = Entry.Action.fromValue(ipe.getActions());
            TpFilterEntry tpf = new TpFilterEntry(enabled,sched,act,filterId);
            // An entry is reused when another policy has already created one for the same group.
            // Two policies on group "g1" with filters f1 and f2 therefore give one entry holding
            // both filters.
            VlanGroupEntry entry = vgLst.get(vlanGroupId);
            if(null==entry) {
                entry = new VlanGroupEntry(vlanGroupId,vgname);
                LOG.info("Adding VlanGroupEntry VGNAME:[{}] FilterId:[{}]",vgname,filterId);
                vgLst.put(vlanGroupId,entry);
            }
            LOG.info("Associating FilterId:{} --> TPF:{} for VG:{}",filterId,tpf,vgname);
            entry.addFilterId(filterId,tpf);
             // Remembered for defaultEntry(). It stays null if no enabled default policy gets this
             // far.
             if(ipe.isDefault()) {
                 this.def = entry;
             }
            Set<Integer> vlans = vg.getVlans();
            // A VLAN listed in more than one group ends up pointing to the entry of the group
            // processed last.
            for(Integer vlanid : vlans) {
               vgByVid.put(vlanid,entry);
            }

        }

        /**
         * Falls back to the entry stored under the group id "default-id", and returns null when
         * neither lookup finds anything.
         */
        public VlanGroupEntry findByVlanId(Integer vid) {
             VlanGroupEntry ent = vgByVid.get(vid);
             if(null==ent) {
                 ent = vgLst.get("default-id");
             }
             return ent;
        }

        @Override
        public int count() {
            // Counts distinct groups, including those given the fallback filter in load().
            return this.vgLst.size();
        }



        public VlanGroupEntry defaultEntry() {
            return this.def;
        }

        @Override
        public <T extends CustomListEntry> List<T> findEntries(String domainName) {
            return Collections.emptyList();     // not applicable
        }


    } // end class VlanGroupEntryContainer


     /**
      * Unlike the blacklist and graylist containers, this one needs no schedule or action. Each
      * entry holds only the group id, the list id and the domain.
      */
     static class WhiteListContainer implements CustomListContainer {

        private final List<WhiteListEntry> wlEntries = new ArrayList<WhiteListEntry>();
        private final HashMap<String,Integer> counts= new HashMap<String,Integer>();
        private int count;

        public WhiteListContainer() {

        }

        @Override
        public List<WhiteListEntry> getEntries() {
            return this.wlEntries;
        }

        public Entry.DictionaryType type() {
            return Entry.DictionaryType.CUSTOM_WHITELIST;
        }

        public void load(InspectionPolicyEntry ipe, LoaderContextImpl ctx) {

            boolean enabled = (ipe.state()== PolicyEntry.AdminState.ENABLED);
            if(!enabled) return;
            String vlanGroupId = ipe.getVlanGroupId();

            String whiteListId = ipe.getWhiteListId();
           if(Strings.isNullOrEmpty(whiteListId)) {
                LOG.warn("NULL or empty whitelistid for policy {} skipping..",ipe.name());
                return;
            }

            List<Pair<String,Boolean>> entries = ctx.clcSvc().getDomains(whiteListId);
            if(null==counts.get(whiteListId)){
                counts.put(whiteListId,entries.size());
                // The total grows only the first time a list id is seen, so shared lists are
                // counted once.
                count+=entries.size();
                LOG.debug("Processed Whitelist counts ID:{} COUNTS:[{}] TOTAL:{}",whiteListId,entries.size(),count);

            }
            if (null != entries && !entries.isEmpty()) {
                for (Pair<String,Boolean> entry : entries) {
                    if (!entry.getSecond()) continue;
                    WhiteListEntry wle = new WhiteListEntry( vlanGroupId, whiteListId, entry.getFirst() );
                   this.wlEntries.add(wle);
                }
            } else {
                LOG.debug("No whitelist entries found for policy {} skipping..",ipe.name());
            }


        }

        @Override
        public int count() {
           return count;
        }

        @Override
        public List<WhiteListEntry> findEntries(String domainName) {
            return searchFor(domainName, wlEntries);
        }
    }
    static <T extends CustomListEntry> List<T> searchFor(String target, List<T> enries) {
        final List<T> retLst = new ArrayList<T>();
        String lcDomainName = target.toLowerCase(IOUtils.LOCALE);
        for (T entry : enries) {
            if (entry.getEntry().equalsIgnoreCase(lcDomainName) || (null!=entry.pattern && entry.pattern.matcher(lcDomainName).matches())) {
                retLst.add(entry);
            }
        }
        return retLst;
    }


    /**
     * Caches every schedule by id when it is constructed. findById returns null for ids it did not
     * see then, and the containers skip such policies.
     */
    static class LoaderContextImpl implements LoaderContext {

        private final CustomListConfigService clc;
        private final ScheduleConfigService schedSvc;
        private final Map<String, ScheduleInfo> scheduleCache;
        private final VlanGroupService vgSvc;


        public LoaderContextImpl(CustomListConfigService clc, ScheduleConfigService schedSvc,VlanGroupService vgsvc) {
            this.clc = clc;
            this.schedSvc = schedSvc;
            this.scheduleCache = new HashMap<String, ScheduleInfo>();
            this.vgSvc =vgsvc;
            init();
        }

        /**
         * Runs once from the constructor, so schedules added later are only picked up by the next
         * load.
         */
        private void init() {
            List<ScheduleInfo> scheds = schedSvc.loadAll();
            for (ScheduleInfo sched : scheds) {
                scheduleCache.put(sched.getId(), sched);
            }
        }

        public ScheduleInfo findById(String id) {
            return scheduleCache.get(id);
        }

        public CustomListConfigService clcSvc() {
            return this.clc;
        }

        public VlanGroupService vgSvc() {
            return vgSvc;
        }
    }
}
