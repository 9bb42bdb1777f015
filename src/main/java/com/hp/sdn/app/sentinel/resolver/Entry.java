package com.hp.sdn.app.sentinel.resolver;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;

/**
 * A list entry that a queried domain matched: the listed name, the dictionary it comes from and
 * the action to take on the query.
 */
public interface Entry {

    /** What to do with a query that hits the entry; the value is the policy's stored form. */
    enum Action {
        NOTIFY("notify"), DROP("drop"), DROP_NOTIFY("dropAndNotify");

        private final String value;

        Action(String value) {
            this.value = value;
        }

        /** The action whose stored form is {@code value}, ignoring case. */
        public static Action fromValue(String value) {
            for (Action a : values()) {
                if (a.value.equalsIgnoreCase(value)) {
                    return a;
                }
            }
            throw new IllegalArgumentException("Unknown action " + value);
        }
    }

    /** The list an entry comes from. */
    enum DictionaryType {
        CUSTOM_BLACKLIST, CUSTOM_GRAYLIST, CUSTOM_WHITELIST, TP_BLACKLIST
    }

    /** What an entry names. */
    enum EntryType {
        DNS
    }

    /** The listed name. */
    String getEntry();

    DictionaryType getDictionaryType();

    Action getAction();

    /** The entry's fields for a CEF event about the hit. */
    CefExtensions getCefExtensions();
}
