package com.hp.sdn.app.sentinel.model;

/**
 * Describes a custom list of domains: its id, name, type and description.
 */
public class CustomListMetaData {

    public enum ListType {
        Whitelist, Blacklist, Greylist, PriorityWhiteList
    }

    private final String id;
    private final String listName;
    private final ListType listType;
    private final String listDesc;

    public CustomListMetaData(String id, String listName, ListType listType, String listDesc) {
        this.id = id;
        this.listName = listName;
        this.listType = listType;
        this.listDesc = listDesc;
    }

    public String getId() {
        return id;
    }

    public String getListName() {
        return listName;
    }

    /** The name of the list's type, as stored. */
    public String getListType() {
        return listType.name();
    }

    public String getListDesc() {
        return listDesc;
    }
}
