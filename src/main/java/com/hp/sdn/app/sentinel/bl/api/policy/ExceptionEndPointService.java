package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.exceptions.InvalidTableOperation;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;

import java.util.List;

/**
 * The table of exception hosts, keyed by entry id; each host (proxy) appears once.
 */
public interface ExceptionEndPointService {

    ExceptionEntry findById(String id);

    void add(ExceptionEntry entry) throws InvalidTableOperation;

    void modify(ExceptionEntry entry) throws InvalidTableOperation;

    void delete(String id) throws InvalidTableOperation;

    List<ExceptionEntry> getEntryList();

    /** Reloads the table from its store. */
    void refreshCache();
}
