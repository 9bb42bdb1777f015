package com.hp.sdn.app.sentinel.tp;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.util.List;

/**
 * A TippingPoint reputation hit with the action of the filter that accepted it; the list's
 * metadata names the entry's threat categories.
 */
public class TPResolvableActionEntry<T extends TPEntry> implements Entry {

    private final T entry;
    private final Action action;
    private final MetaData meta;

    public TPResolvableActionEntry(T entry, Action action, MetaData meta) {
        this.entry = entry;
        this.action = action;
        this.meta = meta;
    }

    @Override
    public String getEntry() {
        return entry.name();
    }

    @Override
    public DictionaryType getDictionaryType() {
        return DictionaryType.TP_BLACKLIST;
    }

    @Override
    public Action getAction() {
        return action;
    }

    /** The names of the entry's threat categories. */
    public List<String> categoryNames() {
        return meta.categoryNames(entry);
    }

    /** The listed name, its reputation score and category names, and the list's version. */
    @Override
    public CefExtensions getCefExtensions() {
        return CefExtensions.builder()
                .add("domain", entry.name())
                .add("reputationScore", entry.score)
                .add("categories", String.join(",", meta.categoryNames(entry)))
                .add("reputationList", meta.getVersion())
                .build();
    }
}
