/*
 * A custom-list entry that adds only its dictionary type; the pattern, the CEF fields and the text
 * form all come from CustomListEntry.
 */
package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;

/**
 * A blacklisted domain as one policy applies it.
 */
public class BlackListEntry extends CustomListEntry {

    public BlackListEntry(String groupId, String listId, String domain, Action action, ScheduleInfo schedule,
                          boolean enabled) {
        super(groupId, listId, domain, action, schedule, enabled);
    }

    @Override
    public DictionaryType getDictionaryType() {
        // This value is the first word of CustomListEntry.toString for blacklist entries.
        return DictionaryType.CUSTOM_BLACKLIST;
    }
}
