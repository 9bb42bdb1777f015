package com.hp.sdn.app.sentinel.bl.api.policy;

import java.util.List;

/**
 * The entries of one kind loaded from the inspection policies.
 */
public interface CustomListContainer {

    <T extends CustomListEntry> List<T> getEntries();

    /** The number of listed domains. */
    int count();

    /** The entries that name the domain, exactly or by pattern. */
    <T extends CustomListEntry> List<T> findEntries(String domainName);
}
