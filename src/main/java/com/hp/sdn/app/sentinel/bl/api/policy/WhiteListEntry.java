/*
 * Holds one whitelisted domain of a custom list under a group, typed CUSTOM_WHITELIST.
 */
package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;

/**
 * A whitelisted domain: always in force, with no action.
 */
public class WhiteListEntry extends CustomListEntry {

    public WhiteListEntry(String groupId, String listId, String domain) {
        // Null action, the always schedule and enabled true, so only group, list and domain vary
        // between whitelist entries.
        super(groupId, listId, domain, null, ScheduleInfo.ALWAYS_INSTANCE, true);
    }

    @Override
    public DictionaryType getDictionaryType() {
        return DictionaryType.CUSTOM_WHITELIST;
    }
}
