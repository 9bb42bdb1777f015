/*
 * Exposes create, read, update and delete of custom lists as an OSGi service backed by
 * CustomListDao. Each list is metadata plus domain names paired with a Boolean status. activate
 * builds the DAO from appCtx.get(), so every other method depends on activation. Each public
 * method is synchronized on the instance and turns ConnectionException into a CompletionException
 * with PERSISTENCE as its reason. The three mutating methods then post a CUSTOMLIST_CHANGED event
 * carrying the list id, and they do so only after all DAO calls succeed.
 */
package com.hp.sdn.app.sentinel.bl.customlist.impl;

import com.google.common.base.Throwables;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.dao.impl.CustomListDao;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.tuple.Pair;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CustomListEntry API implementation
 */
@Component
@Service
public class CustomListConfigManager implements CustomListConfigService {
    private static final Logger log = LoggerFactory.getLogger(CustomListConfigManager.class.getName());

    /**
     * Package-private and assigned only in activate; every service method dereferences it.
     */
    CustomListDao customListDao;

    @Reference
    private volatile ApplicationContext appCtx;

    @Activate
    protected void activate() {
        try {
            this.customListDao = new CustomListDao(appCtx.get());
        } catch (ConnectionException e) {
            log.error("Exception occured while instantiating database - {}", e.getCause());
            // propagate rethrows the checked exception wrapped in a RuntimeException, so
            // activation fails instead of leaving customListDao null.
            Throwables.propagate(e);
        }

    }

    public synchronized void addCustomList(final CustomListMetaData customList,
                                           List<Pair<String, Boolean>> domainList) {
        try {
            // Metadata is written first; if addDomains then fails, the metadata stays stored and
            // no event is posted.
            customListDao.addCustomList(customList);
            // A null or empty domain list skips the domain write, which leaves a list with
            // metadata only.
            if (null != domainList && !domainList.isEmpty()) {
                customListDao.addDomains(customList.getId(), domainList);
            }
            // Posted only after every write succeeded, so listeners never hear of a change that
            // threw.
            appCtx.post(createEvent(customList.getId()));
        } catch (ConnectionException ex) {
            log.error("Adding CustomListEntry", ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE,
                    "Error adding CustomListEntry");
        }
    }

    public synchronized List<CustomListMetaData> loadAllMetaData() {
        try {
            // Any DAO connection failure surfaces to callers as a PERSISTENCE CompletionException
            // instead of an empty list.
            return customListDao.getAllCustomLists();
        } catch (ConnectionException ex) {
            log.error("Querying CustomListEntry ", ex);
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE,
                    "Error querying CustomListEntry table");
        }
    }

    public synchronized void deleteCustomList(final String id) {

        try {
            customListDao.deleteCustomList(id);
            // Deletions post the same event type as additions, so listeners must re-read the id to
            // learn whether it still exists.
            appCtx.post(createEvent(id));
        } catch (ConnectionException ex) {
            log.error("Deleting CustomListEntry", ex);
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Deleting CustomListEntry");
        }
    }

    @Override
    public synchronized List<Pair<String, Boolean>> getDomains(final String id) {

        try {
            // Returns every domain with its Boolean flag; getAllActiveDomains asks only for those
            // whose flag is true.
            return customListDao.getDomains(id);
        } catch (ConnectionException ex) {
            log.debug("Querying domain names from list id {} failed: ", id, ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Querying domain names");
        }
    }

    @Override
    public synchronized CustomListMetaData getMetaData(final String id) {
        try {
            return customListDao.getCustomListEntry(id);
        } catch (ConnectionException ex) {
            log.debug("Querying for customlist meta data for id {} failed: {}", id, ex.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Querying CustomListEntry");
        }
    }

    @Override
    public synchronized Set<String> getAllActiveDomains(String id) {
        try {
            // Passing true selects domains whose status flag is true, returned as a Set so
            // repeated names collapse.
            return customListDao.getDomainsByStatus(id, true);
        } catch (ConnectionException e) {
            log.error("Querying active domains for id {} failed: {}", id, e.getMessage());
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE,
                    "Querying active domain names for the given id");
        }
    }

    private PolicyArtifactChangeEvent createEvent(final String id) {
        return new PolicyArtifactChangeEvent(PolicyArtifactChangeEvent.Type.CUSTOMLIST_CHANGED, id);
    }

    public synchronized void updateCustomList(final CustomListMetaData customList,
                                              final List<Pair<String, Boolean>> domainsAdded,
                                              final List<Pair<String, Boolean>> domainsDeleted) {
        try {
            // Update reuses addCustomList to write the metadata, then applies deletions before
            // additions, so a domain named in both lists is removed and then written again.
            customListDao.addCustomList(customList);
            if (null != domainsDeleted && !domainsDeleted.isEmpty()) {
                customListDao.deleteDomains(customList.getId(), domainsDeleted);
            }
            if (null != domainsAdded && !domainsAdded.isEmpty()) {
                customListDao.addDomains(customList.getId(), domainsAdded);
            }
            // The event comes after all three DAO calls, so an exception in any of them suppresses
            // it.
            appCtx.post(createEvent(customList.getId()));
        } catch (ConnectionException e) {
            log.error("Updating CustomListEntry", e);
            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, "Updating CustomListEntry");

        }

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

}
