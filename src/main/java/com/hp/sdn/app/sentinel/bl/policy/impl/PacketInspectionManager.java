/*
 * Answers packet inspection lookups as an OSGi Declarative Services component. It decides whether
 * a domain name seen on a VLAN group should be acted on by checking the custom lists held in a
 * CustomListSearcher first, and then the tpSvc FQDN store filtered by the group's schedule-bound
 * filters. activate builds the loader, loads the searcher and holidays, and only then registers
 * the packet handler, policy contributor, change handler and health monitor; deactivate removes
 * them again. The searcher and the holiday set are replaced whole when policy events arrive, so
 * readers take one snapshot of each reference per call.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.google.common.collect.RangeSet;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.BlackListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListSearcher;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.GrayListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.PacketInspectionService;
import com.hp.sdn.app.sentinel.bl.api.policy.TpFilterEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.VlanGroupEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.WhiteListEntry;
import com.hp.sdn.app.sentinel.config.OSGiProperties;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;
import com.hp.sdn.app.sentinel.utils.Check;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * metatype = true exposes the two properties below for configuration; their values arrive as the
 * config map in activate and modified and are kept in osgiProps.
 */
@Component(metatype = true)
@Properties({
   @Property(name=PacketInspectionManager.STAT_ENABLED_PROP,
             boolValue=PacketInspectionManager.DEFAULT_STAT_ENABLED,
             description="Enable/disable statistics collection."),

   @Property(name=PacketInspectionManager.PROP_PKT_HANDLER_MODE, value=PacketInspectionManager.DEFAULT_MODE,
    description="Packet handler mode (SIMPLE|FULL|NORMAL|DROP)")
})

@Service
public class PacketInspectionManager implements PacketInspectionService {
    private static final Logger LOG = LoggerFactory.getLogger(PacketInspectionManager.class.getName());
    // Annotation attributes need compile-time constants, so these keys and defaults are static
    // final and referenced by the @Property entries above.
    final static String STAT_ENABLED_PROP = "stat.enabled";
    final static boolean DEFAULT_STAT_ENABLED = true;
    final static String PROP_PKT_HANDLER_MODE = "handler.mode";
    final static String DEFAULT_MODE = "FULL";
    // The same instance is passed to PacketHandler in activate, and modified updates it in place
    // rather than replacing it.
    OSGiProperties osgiProps = new OSGiProperties();
    // References are volatile because bind and unbind can run on other threads than the ones
    // reading these fields.
    @Reference
    volatile ApplicationContext appCtx;
    @Reference
    volatile TransportService tsvc;
    @Reference
    volatile EndPointService epSvc;
    @Reference
    volatile DeviceManagement dvcSvc;
    @Reference
    volatile CustomListConfigService clc;
    @Reference
    volatile ScheduleConfigService schedSvc;
    @Reference
    volatile VlanGroupService vgsvc;
    @Reference
    volatile PolicyCatalogService polCat;
    @Reference
    volatile TippingPointService tpSvc;
    @Reference
    volatile TPFiltersService tpFilterSvc;
    @Reference
    volatile StatisticsService statMgr;
    @Reference
    volatile HolidaysConfigService holidaySvc;
    @Reference
    volatile HealthService healthService;

    // Written by PolicyChangeHandler when a reload happens and read by lookup calls; each reader
    // copies it into a local once, so one call works against one searcher.
    volatile CustomListSearcher searcher;
    PacketHandler pktHandler;
    InspectionPolicyLoader policyLoader;
    InspectionPolicyContributor ipc;
    // A single final instance, so deactivate removes exactly the handler that activate added.
    final PolicyChangeHandler pch = new PolicyChangeHandler();
    // Replaced as a whole set on holiday events; validateDomainName reads it once so both lookup
    // stages use the same holidays.
    final AtomicReference<RangeSet<Long>> holidays = new AtomicReference<>();
    final HealthMonitor healthMonitor = new HealthMonitor();
    // Returned by HealthMonitor.id and passed to removeHealthMonitor in deactivate, so the two
    // must stay the same value.
    private static final String HEALTH_ID = PacketInspectionManager.class.getCanonicalName();
    // health() only ever assigns the critical value here, so after one failed check every later
    // call keeps returning critical.
    Health PktInspection_HEALTH = Health.healthy();
    private static final String MSG_HEALTH_UNHEALTHY = "PacketInspectionManager is unhealthy";


    @Activate
    protected void activate(Map<String, Object> config) {
        LOG.info("Activating.. Loading policies");

        // Policies are loaded into the searcher, and the holidays read, before the packet listener
        // is registered, so packets arriving right after registration find both.
        InspectionPolicyStore ipstore = new InspectionPolicyStore(appCtx.get());
        // The same contributor is handed to the loader and then registered with polCat, and
        // deactivate removes this instance.
        ipc = new InspectionPolicyContributor(ipstore, appCtx);
        policyLoader = new InspectionPolicyLoader(clc, schedSvc, vgsvc, ipc);
        // If load throws, activation stops here, before any listener, contributor or handler is
        // registered.
        searcher = policyLoader.load();
        // Config must be in osgiProps before PacketHandler is built from it.
        osgiProps.setProperties(config);
        pktHandler = new PacketHandler(this, epSvc, tsvc, dvcSvc, statMgr, osgiProps);
        holidays.set(holidaySvc.holidays());
        // From this point packets can call back into this component through the handler, so
        // searcher and holidays must already be set.
        tsvc.addPacketListener(pktHandler);
        polCat.addContributor(ipc);
        // Registered only after policyLoader is assigned, because the default branch of
        // PolicyChangeHandler calls policyLoader.reload().
        appCtx.addHandler(PolicyArtifactChangeEvent.class, pch);
        healthService.addHealthMonitor(healthMonitor);
        LOG.info("Activated policies loaded");
    }

    @Modified
    protected void modified(Map<String, Object> config) {
        osgiProps.updateProperties(config);
        LOG.info("OSGI configuration properties modified");
    }

    @Deactivate
    protected void deactivate() {
        polCat.removeContributor(ipc);
        appCtx.removeHandler(PolicyArtifactChangeEvent.class, pch);
        // The listener is removed before searcher is cleared; a lookup that already copied the
        // searcher into a local keeps using that copy.
        tsvc.removePacketListener(pktHandler);
        searcher = null;
        policyLoader = null;
        pktHandler = null;
        // healthService can already be null here if unbindHealthService ran first.
        if (healthService != null) {
            healthService.removeHealthMonitor(HEALTH_ID);
        }
        LOG.info("Deactivated");
    }


    // A hit in the custom lists decides the result: a CUSTOM_WHITELIST hit returns null and skips
    // the tpSvc lookup, and any other hit is returned as is. Only when no custom entry matches is
    // tpSvc asked, and its match is kept only if a filter resolves it. For example, a domain on
    // the custom whitelist yields null even if tpSvc lists it. A null vgEntry returns null before
    // any lookup.
    @Override
    public Entry validateDomainName(final String domainName, final VlanGroupEntry vgEntry, long ts) {
        final RangeSet<Long> hols = holidays.get();
        if (null == vgEntry) {
            LOG.warn("Recieved NULL Vlan Group Entry");
            return null;
        }
        // The group id scopes the custom-list search, and ts with hols decides which scheduled
        // entries count as active.
        Entry hitEntry = searcher.checkDomainName(vgEntry.getVlanGroupId(), domainName, ts, hols);
        if (hitEntry != null) {
            if (hitEntry.getDictionaryType() == Entry.DictionaryType.CUSTOM_WHITELIST)
                return null;
            else
                return hitEntry;
        }
        // A null here means no FQDN entry, which ends the lookup with no action.
        TPEntry.FQDN tpHit = this.tpSvc.findByFQDN(domainName);
        if (null == tpHit) {
            LOG.debug("Domain Name {} did not match any Tipping point black list entry", domainName);
            return null;
        }
        return resolveFilter(tpHit, vgEntry, ts, hols);
    }

    // Walks vgEntry.filters() in collection order and returns the first filter that passes four
    // tests: its schedule is valid at ts, its id resolves through tpFilterSvc, its schedule
    // isInRange(ts, hols), and its TPFilter.apply(entry) is non-null. For example, with filters A
    // (schedule invalid) and B (matching, in range), A is skipped and B's action is returned. An
    // empty collection, or no filter passing all four tests, gives null.
    private TPResolvableActionEntry<TPEntry.FQDN> resolveFilter(TPEntry.FQDN entry, VlanGroupEntry vgEntry, long ts, RangeSet<Long> hols) {
        // Metadata is fetched once before the loop and attached to whichever filter wins.
        final MetaData meta = this.tpSvc.getMetaData();
        Collection<TpFilterEntry> filters = vgEntry.filters();
        for (TpFilterEntry filter : filters) {
            if (filter.isScheduleInValid(ts)) {
                if (LOG.isDebugEnabled()) LOG.debug("{} is INVALID skipping", filter.getSched());
                continue; // schedule not valid
            }
            TPFilter tpfilter = this.tpFilterSvc.findFilter(filter.filterid());
            if (null == tpfilter) {
                if (LOG.isDebugEnabled()) LOG.warn("Unable to find filter {}", filter.filterid());
                continue;
            }
            // Both tests are computed before the combined check so each can be logged on its own.
            boolean schedInRange = filter.getSched().isInRange(ts, hols);
            boolean filtMatch = (tpfilter.apply(entry) != null);
            if (filtMatch && LOG.isDebugEnabled()) LOG.debug("Entry {} matched TP filter {}", entry.dName, filter);
            if (schedInRange && LOG.isDebugEnabled()) LOG.debug("Entry {} matched schedule {}", entry.dName, filter.getSched());
            if (filtMatch && schedInRange) {
                // The result carries the winning filter's action, so filter order in the group
                // decides which action applies when several match.
                return new TPResolvableActionEntry(entry, filter.getAction(), meta);
            }
        }
        return null;
    }

    @Override
    public VlanGroupEntry findByVlanId(Integer vlanid) {
        // The volatile field is read once, so a reload that swaps searcher mid-call cannot split
        // this call across two searchers.
        CustomListSearcher sch = searcher;
        return sch.findByVlanId(vlanid);
    }

    public List<VlanGroupEntry> vlanGroups() {
        CustomListSearcher sch = searcher;
        return sch.vlanGroups();
    }

    public List<BlackListEntry> blackListEntries() {
        CustomListSearcher sch = searcher;
        return sch.blackListEntries();
    }

    public List<GrayListEntry> grayListEntries() {
        CustomListSearcher sch = searcher;
        return sch.grayListEntries();
    }

    public List<WhiteListEntry> whiteListEntries() {
        CustomListSearcher sch = searcher;
        return sch.whiteListEntries();
    }

    // Each count call reads searcher afresh, so a count and a later list call can come from
    // different searchers if a reload happens in between.
    public int blackListEntryCount() {
        CustomListSearcher sch = searcher;
        return sch.blackListEntryCount();
    }

    public int grayListEntryCount() {
        CustomListSearcher sch = searcher;
        return sch.grayListEntryCount();
    }

    public int whiteListEntryCount() {
        CustomListSearcher sch = searcher;
        return sch.whiteListEntryCount();
    }

    // The searcher decides which entries match domainName for the dictionary type dt; T is taken
    // from the caller's target type.
    public <T extends CustomListEntry> List<T> findEntries(String domainName, Entry.DictionaryType dt) {
        CustomListSearcher sch = searcher;
        return sch.findEntries(domainName, dt);
    }

    // Holiday events only refresh the holiday set, and PWL events change nothing here. Every other
    // event type rebuilds the whole searcher through policyLoader.reload().
    class PolicyChangeHandler implements MessageHandler<PolicyArtifactChangeEvent> {
        @Override
        public void handle(PolicyArtifactChangeEvent msg) {
            LOG.info("Received event {}", msg);
            switch(msg.type()) {
                case HOLIDAY_ADDED:
                case HOLIDAY_DELETED:
                case HOLIDAY_UPDATED:
                    // The new set is read from holidaySvc and published in one atomic set, so
                    // lookups see either the old set or the new one.
                    holidays.set(holidaySvc.holidays());
                    break;
                case PWL_ADDED:
                case PWL_DELETED:
                case PWL_UPDATED:
                case PWL_DISABLED:
                case PWL_ENABLED:
                    break;
                default:
                    CustomListSearcher newSearcher = policyLoader.reload();
                    // The new searcher is fully built before this single volatile write, so
                    // readers never see a partly loaded one.
                    searcher = newSearcher;
            }

        }
    }
    // Reports to healthService under HEALTH_ID; health() checks that the twelve listed service
    // references are bound.
    class HealthMonitor implements HealthMonitorable {
        public String id() {
            return HEALTH_ID;
        }

        public Health health() {
            // healthService itself is not in this list, so losing it does not change the reported
            // health.
            Object[] refs = new Object[] {
                appCtx,
                        tsvc, epSvc, dvcSvc,
                        clc, schedSvc, vgsvc,
                        polCat,
                        tpSvc,
                        tpFilterSvc,
                        statMgr,
                        holidaySvc
            };
            try {
                // A null element makes this throw IllegalArgumentException, which is how the
                // critical state is detected.
                Check.noNullElements(refs);
            } catch (IllegalArgumentException iae) {
                LOG.warn("HEALTH CRITICAL - mandatory service refs are null");
                PktInspection_HEALTH = Health.critical(MSG_HEALTH_UNHEALTHY);
            }
            return PktInspection_HEALTH;
        }
    }

    private void setHolidayServicetoNull() {
        this.holidaySvc = null;
    }
    //*********** Bind appCtx reference **********
    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    protected void unbindAppCtx(ApplicationContext appCtx) {
        // The field is cleared only when the service being unbound is the one held, so unbinding
        // an old service after a replacement has been bound keeps the new one.
        if (this.appCtx == appCtx) this.appCtx = null;
    }
    //*********** Bind tsvc reference **********
    protected void bindTsvc(TransportService tsvc) {
        // tsvc is used in activate and deactivate to add and remove the packet listener.
        this.tsvc = tsvc;
    }

    protected void unbindTsvc(TransportService tsvc) {
        if (this.tsvc == tsvc) this.tsvc = null;
    }
    //*********** Bind epSvc reference **********
    protected void bindEpSvc(EndPointService epSvc) {
        this.epSvc = epSvc;
    }

    protected void unbindEpSvc(EndPointService epSvc) {
        if (this.epSvc == epSvc) this.epSvc = null;
    }
    //*********** Bind dvcSvc reference **********
    protected void bindDvcSvc(DeviceManagement dvcSvc) {
        this.dvcSvc = dvcSvc;
    }

    protected void unbindDvcSvc(DeviceManagement dvcSvc) {
        if (this.dvcSvc == dvcSvc) this.dvcSvc = null;
    }
    //*********** Bind clc reference **********
    protected void bindClc(CustomListConfigService clc) {
        // clc, schedSvc and vgsvc are passed to the loader in activate, so rebinding them
        // afterwards does not change the loader already built.
        this.clc = clc;
    }

    protected void unbindClc(CustomListConfigService clc) {
        if (this.clc == clc) this.clc = null;
    }
    //*********** Bind schedSvc reference **********
    protected void bindSchedSvc(ScheduleConfigService schedSvc) {
        this.schedSvc = schedSvc;
    }

    protected void unbindSchedSvc(ScheduleConfigService schedSvc) {
        if (this.schedSvc == schedSvc) this.schedSvc = null;
    }
    //*********** Bind vgsvc reference **********
    protected void bindVgsvc(VlanGroupService vgsvc) {
        this.vgsvc = vgsvc;
    }

    protected void unbindVgsvc(VlanGroupService vgsvc) {
        if (this.vgsvc == vgsvc) this.vgsvc = null;
    }
    //*********** Bind polCat reference **********
    protected void bindPolCat(PolicyCatalogService polCat) {
        this.polCat = polCat;
    }

    protected void unbindPolCat(PolicyCatalogService polCat) {
        if (this.polCat == polCat) this.polCat = null;
    }
    //*********** Bind tpSvc reference **********
    protected void bindTpSvc(TippingPointService tpSvc) {
        this.tpSvc = tpSvc;
    }

    protected void unbindTpSvc(TippingPointService tpSvc) {
        if (this.tpSvc == tpSvc) this.tpSvc = null;
    }
    //*********** Bind tpFilterSvc reference **********
    protected void bindTpFilterSvc(TPFiltersService tpFilterSvc) {
        this.tpFilterSvc = tpFilterSvc;
    }

    protected void unbindTpFilterSvc(TPFiltersService tpFilterSvc) {
        if (this.tpFilterSvc == tpFilterSvc) this.tpFilterSvc = null;
    }
    //*********** Bind statMgr reference **********
    protected void bindStatMgr(StatisticsService statMgr) {
        this.statMgr = statMgr;
    }
    protected void unbindStatMgr(StatisticsService statMgr) {
        if (this.statMgr == statMgr) this.statMgr = null;
    }
    //*********** Bind holidaySvc reference **********
    protected void bindHolidaySvc(HolidaysConfigService holidaySvc) {
        this.holidaySvc = holidaySvc;
    }

    protected void unbindHolidaySvc(HolidaysConfigService holidaySvc) {
        // A null holidaySvc is one of the cases health() reports as critical.
        if (this.holidaySvc == holidaySvc) this.holidaySvc = null;
    }
    //*********** Bind healthService reference **********
    protected void bindHealthService(HealthService healthService) {
        // deactivate checks this field for null before removing the health monitor, since unbind
        // can clear it first.
        this.healthService = healthService;
    }
    protected void unbindHealthService(HealthService healthService) {
        if(this.healthService == healthService) this.healthService = null;
    }
}
