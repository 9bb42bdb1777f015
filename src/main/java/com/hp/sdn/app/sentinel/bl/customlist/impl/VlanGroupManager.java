/*
 * Manages VLAN groups (named sets of VLAN ids) kept in a DataStore. add and update call push,
 * which writes the entry and removes its VLAN ids from every other stored group. fireEvent then
 * notifies registered listeners and posts a portable event, and a VLAN_GROUP_CHANGED event
 * follows. loadAll appends a synthetic "default-id" group named "Internal" that holds discovered
 * VLANs no stored group claims; add, update and delete all reject that id. Store-backed methods
 * are synchronized on the instance, and the copy-on-write listener list lets listeners register
 * while events fire.
 */
package com.hp.sdn.app.sentinel.bl.customlist.impl;

import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupEvent;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupEventListener;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.dao.impl.VlanGroupStore;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.messages.VlanGroupPortableEvent;
import com.hp.sdn.app.sentinel.model.DataStore;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.tuple.Pair;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class VlanGroupManager implements VlanGroupService {
    private static final Logger log = LoggerFactory.getLogger(VlanGroupManager.class.getName());
    @Reference
    ApplicationContext appCtx;
    @Reference
    DeviceManagement devMgr;

    /**
     * Created in activate from appCtx.get(); every store-backed method needs activation first.
     */
    DataStore<VlanGroup> store;
    /**
     * Copy-on-write lets fireEvent iterate while listeners are added or removed, without
     * ConcurrentModificationException.
     */
    private final List<VlanGroupEventListener> lsnrs = new CopyOnWriteArrayList<>();

    @Activate
    protected void activate() {
        try {
            store = new VlanGroupStore(appCtx.get());
        } catch (ConnectionException ex) {
            log.error("Error initializing VlanGroupStore:", ex);
            // propagate wraps and rethrows, so activation fails and the info log below is not
            // reached.
            Throwables.propagate(ex);
        }
        log.info("VlanGroupManager component activated");
    }

    @Deactivate
    protected void deactivate() {
        log.info("VlanGroupManager component deactivated");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized VlanGroup findById(final String id) throws CompletionException {
        try {
            // The default group is never stored; loadAll computes it and appends it last, so it is
            // taken from the end of the list.
            if (id.equals("default-id")) {
                final List<VlanGroup> vgs = loadAll();
                if (!vgs.isEmpty()) return vgs.get(vgs.size() - 1);
            }
            return store.findById(id);
        } catch (ConnectionException ex) {
            log.error("Error querying VlanGroups {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Querying vlan group failed");
        }
    }

    public synchronized VlanGroup findByName(String name) throws CompletionException {
        try {
            // A linear, case-sensitive scan that returns the first group with this exact name, or
            // null when none matches.
            List<VlanGroup> vgs = store.getEntryList();

            VlanGroup vgByName = null;
            for (VlanGroup vg : vgs) {
                if (vg.getName().equals(name)) {
                    vgByName = vg;

                    break;
                }
            }
            return vgByName;
        } catch (ConnectionException ex) {
            log.error("Error querying VlanGroups {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Querying vlan group failed");
        }
    }

    public synchronized void add(final VlanGroup entry) throws CompletionException {
        String name = entry.getName();
        String id = entry.uid();
        // The synthetic default id is reserved, so a stored group may not take it.
        if (id.equals("default-id")) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,
                    "Invalid entry to add duplicate exists");
        }
        // These calls re-enter the same monitor, which Java allows; a match on either id or name
        // rejects the entry.
        if (null != this.findById(id) || null != this.findByName(name)) {
            throw new CompletionException(CompletionException.FailureReason.INVALID,
                    "Invalid entry to add duplicate exists");
        }
        // A group must carry at least one VLAN id when first added.
        if (entry.getVlans().isEmpty()) {
            throw new CompletionException(CompletionException.FailureReason.INVALID, "Cannot add empty VLAN Group");
        }
        try {
            log.info("Adding vlanGroup entry {}", entry);
            // The pair holds the stored version found under this id (normally null for a new id)
            // and the groups that lost VLANs to the entry.
            Pair<VlanGroup, Map<VlanGroup, Set<Integer>>> mod = push(entry);
            fireEvent(VlanGroupEvent.Type.VG_ADDED, entry, mod.getFirst(), mod.getSecond());
            // Posted after listeners and the portable event, so the policy change comes last.
            appCtx.post(createEvent(id));
        } catch (ConnectionException ex) {
            log.error("Error adding vlan group entry {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Error Saving vlan group");
        }
    }

    public synchronized void update(final VlanGroup entry) throws CompletionException {

        Check.notNull(entry, "Invalid Vlangroup to update");
        final String id = entry.uid();
        try {

            // Thrown inside the try, but it is not a ConnectionException, so it reaches the caller
            // unchanged.
            if (id.equals("default-id")) {
                throw new CompletionException(CompletionException.FailureReason.INVALID,
                        "The default group is updated automatically");
            }
            // Uses findById, so an id absent from the store is rejected instead of being created
            // by push.
            if (null == this.findById(id)) {
                throw new CompletionException(CompletionException.FailureReason.INVALID, "Entry to add does not exist");
            }

            final Pair<VlanGroup, Map<VlanGroup, Set<Integer>>> mod = push(entry);
            fireEvent(VlanGroupEvent.Type.VG_MODIFIED, entry, mod.getFirst(), mod.getSecond());
            appCtx.post(createEvent(entry.uid()));
        } catch (ConnectionException ex) {
            log.error("Failed to modify vlan group entry {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Updating entry failed");
        }
    }

    public synchronized void delete(final String id) throws CompletionException {
        Check.hasText(id);
        try {

            if (id.equals("default-id")) {
                throw new CompletionException(CompletionException.FailureReason.INVALID,
                        "The default group cannot be deleted");
            }

            // Reads the store directly; the default-id case was already rejected above.
            final VlanGroup vg = store.findById(id);
            if (null == vg) {
                // Deleting an unknown id is a silent no-op and fires no events.
                return;
            }
            store.delete(id);
            // The deleted group's VLANs are not moved anywhere; because no stored group claims
            // them any more, the next loadAll puts the discovered ones into the default group.
            fireEvent(VlanGroupEvent.Type.VG_DELETED, vg, null, Collections.EMPTY_MAP);
            appCtx.post(createEvent(id));
        } catch (ConnectionException ex) {
            log.error("Failed to modify vlan group entry {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Deleting entry failed");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized List<VlanGroup> loadAll() throws CompletionException {
        try {
            final List<VlanGroup> grps = store.getEntryList();
            // Recomputed from live device data on each call. Example: discovered VLANs 10, 20 and
            // 30, with one stored group holding {10}, give a default group of {20, 30}.
            final Set<Integer> defGroup = getDefaultGroupVlans(grps);
            grps.add(new VlanGroup("default-id", "Internal", defGroup));
            return grps;
        } catch (ConnectionException ex) {
            log.error("Failed to get Vlan group entries {}", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE,
                    "Querying for vlan groups failed");
        }
    }

    public synchronized Map<Integer, Vlan> getDiscoveredVlans() {

        final Set<Vlan> discVlans = devMgr.getVlans();
        // Sizing arguments only affect performance; keying by VLAN id means a later Vlan with the
        // same id replaces an earlier one.
        final ConcurrentHashMap<Integer, Vlan> vlans = new ConcurrentHashMap<>(50, 0.9f, 4);
        for (final Vlan v : discVlans) {
            vlans.put(v.getVlanId(), v);
        }
        return vlans;
    }

    private HashMap<Integer, VlanGroup> getGroupsIndexedByVid(final List<VlanGroup> lst) {
        // When two groups share an id, the later one wins, but callers here only test key
        // presence.
        final HashMap<Integer, VlanGroup> vid2grp = new HashMap<>();
        for (final VlanGroup vg : lst) {
            for (final Integer vid : vg.getVlans()) {
                vid2grp.put(vid, vg);
            }
        }
        return vid2grp;
    }

    private Set<Integer> getDefaultGroupVlans(final List<VlanGroup> grps) {
        final Map<Integer, Vlan> vlansDiscovered = getDiscoveredVlans();
        final HashMap<Integer, VlanGroup> vid2grp = getGroupsIndexedByVid(grps);

        // A TreeSet keeps the default group's ids in ascending order.
        final Set<Integer> defaultGroupSet = new TreeSet<> ();
        for (Integer vid : vlansDiscovered.keySet()) {

            if (!vid2grp.containsKey(vid)) {
                defaultGroupSet.add(vid);
            }
        }
        return defaultGroupSet;

    }

    /**
     * Stores the entry and strips its vlans from every other group; returns the previous
     * version of the entry and the changed groups with the vlans they lost.
     */
    private Pair<VlanGroup, Map<VlanGroup, Set<Integer>>> push(final VlanGroup entryToUpdate)
            throws ConnectionException {
        List<VlanGroup> vgs = store.getEntryList();
        Set<Integer> vlansToupdate = entryToUpdate.getVlans();
        VlanGroup origGroup = null;
        String entryuid = entryToUpdate.uid();
        final Map<VlanGroup, Set<Integer>> modified = new HashMap<>();

        for (VlanGroup vg : vgs) {
            final Set<Integer> vlansInAGroup = vg.getVlans();

            // A stored group whose uid matches ignoring case is treated as the previous version
            // and is not stripped.
            if (entryuid.equalsIgnoreCase(vg.uid())) {
                origGroup = vg;
                continue;
            }
            // Example: entry {10, 20} and group B {20, 30} give remaining {30} and intersect {20},
            // so B is recorded as {30} having lost {20}.
            Set<Integer> remaining = new TreeSet<> (vlansInAGroup);
            Set<Integer> intersect = new TreeSet<> (vlansInAGroup);

            intersect.retainAll(vlansToupdate);
            remaining.removeAll(vlansToupdate);
            // Any overlap changes remaining, so groups that share no id with the entry stay out of
            // the map and are not rewritten.
            if(!remaining.equals(vlansInAGroup)){
                modified.put(new VlanGroup(vg.uid(), vg.getName(), remaining), intersect);
            }

        }
        // Other groups are rewritten before the entry is stored; if store.add then throws, those
        // groups have already lost their VLANs.
        for (VlanGroup modifiedGroup : modified.keySet()) {
            store.modify(modifiedGroup);
        }
        store.add(entryToUpdate);

        return Pair.valueOf(origGroup, modified);
    }

    public void addListener(final VlanGroupEventListener vgl) {
        lsnrs.add(vgl);
    }

    public void removeListener(final VlanGroupEventListener vgl) {
        lsnrs.remove(vgl);
    }

    void fireEvent(final VlanGroupEvent.Type typ, final VlanGroup payload, final VlanGroup orig,
                   final Map<VlanGroup, Set<Integer>> mod) {
        // Each listener gets its own event object, and one listener's exception is logged without
        // stopping the rest; all of this runs on the caller's thread inside the synchronized
        // mutator.
        for (VlanGroupEventListener lsnr : lsnrs) {
            try {
                lsnr.handle(new VlanGroupEvent(typ, payload, orig, mod));
            } catch (Exception e) {
                log.error("VlanGroupEventHandler misbehaved", e);
            }
        }
        // The portable event is posted after all local listeners have run.
        portEvent(typ, payload, orig, mod);

    }

    void portEvent(final VlanGroupEvent.Type typ, final VlanGroup payload, final VlanGroup orig,
                   final Map<VlanGroup, Set<Integer>> mod) {
        // Maps each local type to the portable type of the same name; any other type is only
        // logged and nothing is posted.
        switch (typ) {
            case VG_ADDED:
                appCtx.post(new VlanGroupPortableEvent(VlanGroupPortableEvent.Type.VG_ADDED, payload, orig, mod));
                break;
            case VG_DELETED:
                appCtx.post(new VlanGroupPortableEvent(VlanGroupPortableEvent.Type.VG_DELETED, payload, orig, mod));
                break;
            case VG_MODIFIED:
                appCtx.post(new VlanGroupPortableEvent(VlanGroupPortableEvent.Type.VG_MODIFIED, payload, orig, mod));
                break;
            default:
                log.error("Unsupported vlan edit operation");
        }
    }

    private PolicyArtifactChangeEvent createEvent(final String id) {
        return new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.VLAN_GROUP_CHANGED, id);
    }

    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    protected void unbindAppCtx(ApplicationContext context) {
        // Clears the reference only when the departing context is the one held, so a late unbind
        // of a replaced context keeps the newer one.
        if (this.appCtx == context) {
            this.appCtx = null;
        }
    }

    protected void bindDevMgr(DeviceManagement devMgr) {
        this.devMgr = devMgr;
    }

    protected void unbindDevMgr(DeviceManagement management) {
        // The same identity check applies to the device manager, so a newer binding survives the
        // removal of an older one.
        if (this.devMgr == management) {
            this.devMgr = null;
        }
    }

}
