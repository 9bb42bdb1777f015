/*
 * Keeps the exception host table in memory and persists each change to the store named by
 * EXCEPTION_TABLE_NAME through the JSON serializer. Activation loads the table; add, modify and
 * delete validate against it, update the map, save synchronously and then post an
 * ExceptionEntryEvent. Ids are unique keys, and no two entries with different ids may share a
 * proxy. Public operations are synchronized on the manager, which guards the shared map.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.InvalidTableOperation;
import com.hp.sdn.app.sentinel.messages.ExceptionEntryEvent;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public final class ExceptionEntryManager implements ExceptionEndPointService {
    private static final Logger LOG = LoggerFactory
            .getLogger(ExceptionEntryManager.class);

    @Reference
    ApplicationContext appCtx;

    public static final String EXCEPTION_TABLE_NAME = "exceptionip.json";

    /**
     * Replaced wholesale by load, refresh and failed saves; never null after activate because
     * loadEntries falls back to an empty map.
     */
    private HashMap<String, ExceptionEntry> entries;
    private AsyncConfigStore<HashMap<String, ExceptionEntry>> entryStore;

    @Activate
    protected void activate() throws Exception {
        entryStore = appCtx.getStore(new ExceptionEntryDBSerializer(),
                EXCEPTION_TABLE_NAME);
        // A load failure leaves an empty table rather than failing activation.
        entries = loadEntries(entryStore);
    }

    @Override
    public synchronized ExceptionEntry findById(String id) {
        return entries.get(id);
    }

    @Override
    public synchronized void add(ExceptionEntry entry)
            throws InvalidTableOperation {
        // Duplicate id is reported as InvalidTableOperation, duplicate proxy as
        // IllegalArgumentException; the map is changed only after both checks pass, so the saved
        // snapshot includes the new entry.
        if (entries.containsKey(entry.id))
            throw new InvalidTableOperation(
                    "Unable to add entry. Entry with the same ID exists in the table.");
        if (entryExists(entry))
            throw new IllegalArgumentException(
                    "Parameter is invalid. "
                            + "Entry with the same Exception host exists in the table.");

        entries.put(entry.id, entry);
        ExceptionEntryEvent evt = createEvent(ExceptionEntryEvent.Type.ADDED,
                entry, null);
        saveEntries(evt);
    }

    public synchronized void delete(String id) throws InvalidTableOperation {
        if (!entries.containsKey(id))
            throw new InvalidTableOperation(
                    "Unable to delete entry. Entry does not exists.");

        // The removed entry is what the DELETED event carries.
        ExceptionEntry e = entries.remove(id);
        ExceptionEntryEvent evt = createEvent(ExceptionEntryEvent.Type.DELETED,
                e, null);
        saveEntries(evt);
    }

    @Override
    public synchronized void modify(ExceptionEntry entry)
            throws InvalidTableOperation {
        if (!entries.containsKey(entry.id))
            throw new InvalidTableOperation(
                    "Unable to modify entry. Entry does not exists.");
        // entryExists skips the entry's own id, so keeping the same proxy passes. With a:p1 and
        // b:p2, modifying a to p2 is rejected because b matches; modifying a to p1 only matches a
        // itself, which is skipped.
        if (entryExists(entry)) {
            throw new IllegalArgumentException(
                    "Parameter proxy is invalid. Entry with the same proxy exists in the table.");
        }

        // put returns the previous entry, which becomes orig and makes createEvent build the
        // two-entry form instead of the typed one.
        ExceptionEntry orig = entries.put(entry.id, entry);
        ExceptionEntryEvent evt = createEvent(ExceptionEntryEvent.Type.MODIFIED,
                entry, orig);
        saveEntries(evt);
    }

    private boolean entryExists(ExceptionEntry targetEntry) {
        for(ExceptionEntry entry : entries.values()) {
            if (entry.proxy.equals(targetEntry.proxy) && !entry.id.equals(targetEntry.id))
                return true;
        }
        return false;
    }

    @Override
    public synchronized List<ExceptionEntry> getEntryList() {
        // Snapshot list; later table changes don't alter it, though the entries themselves are
        // shared.
        return new ArrayList<ExceptionEntry>(entries.values());
    }

    /**
     * On a save failure the table is read back from the store, which undoes the in-memory change,
     * no event is posted, and the caller gets a PERSISTENCE CompletionException.
     */
    private synchronized void saveEntries(ExceptionEntryEvent evt) {
        try {
            entryStore.saveSync(entries);
        } catch (Exception e) {
            LOG.error("Unable to save exception host entries: {}", e.getMessage());
            entries = loadEntries(entryStore);
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE,
                    "Unable to save exception host entries");
        }
        fireEvent(evt);
    }

    private void fireEvent(ExceptionEntryEvent evt) {
        appCtx.post(evt);
    }

    /**
     * When orig is given the type argument is not used and the event is built from the old and new
     * entries.
     */
    private ExceptionEntryEvent createEvent(ExceptionEntryEvent.Type type,
            ExceptionEntry entry, ExceptionEntry orig) {
        if (null == orig)
            return new ExceptionEntryEvent(type, entry);
        else
            return new ExceptionEntryEvent(orig, entry);
    }

    /**
     * Load errors are logged and swallowed; a null or failed load yields an empty map, so callers
     * always get a usable table.
     */
    private HashMap<String, ExceptionEntry> loadEntries(
            AsyncConfigStore<HashMap<String, ExceptionEntry>> store) {
        HashMap<String, ExceptionEntry> newEntries = null;
        LOG.info("Loading Exeception user entries");
        try {
            newEntries = store.loadSync();
        } catch (Exception e) {
            LOG.error("Unable to load Exception user entries", e);
        }
        if (newEntries == null)
            newEntries = new HashMap<String, ExceptionEntry>();

        return newEntries;
    }

    @Override
    public synchronized void refreshCache() {
        entries = loadEntries(entryStore);
    }

    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    /**
     * Clears the context only if the departing one is the one held.
     */
    protected void unbindAppCtx(ApplicationContext context) {
        if (appCtx == context) {
            appCtx = null;
        }
    }
}
