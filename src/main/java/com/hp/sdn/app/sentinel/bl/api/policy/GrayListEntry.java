/*
 * Holds a greylisted domain of one custom list, with the action, schedule and enabled flag its
 * policy gives it; only the dictionary type, CUSTOM_GRAYLIST, is set here.
 */
package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;

/**
 * A greylisted domain as one policy applies it.
 */
public class GrayListEntry extends CustomListEntry {

    public GrayListEntry(String groupId, String listId, String domain, Action action, ScheduleInfo schedule,
                          boolean enabled) {
        super(groupId, listId, domain, action, schedule, enabled);
    }

    @Override
    public DictionaryType getDictionaryType() {
        return DictionaryType.CUSTOM_GRAYLIST;
    }
}
