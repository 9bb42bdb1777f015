package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.utils.IOUtils;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A domain of a custom list as one policy applies it: the policy's VLAN group, action and
 * schedule. A domain with '*' (any run of characters) is matched by its pattern.
 */
public abstract class CustomListEntry implements Entry {

    /** The lowercase pattern of a wildcard domain; null for an exact name. */
    public final Pattern pattern;
    public final EntryType entryType = EntryType.DNS;
    public final String entry;
    public final boolean isEnabled;
    public final String groupId;
    private final String listId;
    private final Action action;
    private final ScheduleInfo schedule;

    protected CustomListEntry(String groupId, String listId, String domain, Action action, ScheduleInfo schedule,
                              boolean enabled) {
        this.groupId = groupId;
        this.listId = listId;
        this.entry = domain;
        this.action = action;
        this.schedule = schedule;
        this.isEnabled = enabled;
        String lc = domain.toLowerCase(IOUtils.LOCALE);
        this.pattern = lc.indexOf('*') < 0 ? null : Pattern.compile(
                Arrays.stream(lc.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    @Override
    public String getEntry() {
        return entry;
    }

    @Override
    public Action getAction() {
        return action;
    }

    public ScheduleInfo getSchedule() {
        return schedule;
    }

    /** The list's id. */
    public String getListId() {
        return listId;
    }

    /** The listed domain and its list. */
    @Override
    public CefExtensions getCefExtensions() {
        return CefExtensions.builder().add("domain", entry).add("customList", listId).build();
    }

    @Override
    public String toString() {
        return getDictionaryType() + " " + entry + " list=" + listId + " group=" + groupId + " action=" + action
                + " schedule=" + schedule.getId() + " enabled=" + isEnabled;
    }
}
