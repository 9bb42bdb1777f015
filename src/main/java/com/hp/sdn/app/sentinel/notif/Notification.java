package com.hp.sdn.app.sentinel.notif;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification to be mailed: a title and further attributes, one line each, in the order they
 * were added.
 */
public class Notification {

    /** What an attribute is; attributes without an id are plain lines. */
    public enum AttributeId {
        title, endPoint
    }

    private String title;
    private final List<String> lines = new ArrayList<>();

    public void addAttribute(String value, AttributeId id) {
        if (id == AttributeId.title) {
            title = value;
        } else {
            lines.add(value);
        }
    }

    public void addAttribute(AttributeEndPoint endPoint, AttributeId id) {
        lines.add(endPoint.toString());
    }

    /** The title, or null when none was added. */
    public String title() {
        return title;
    }

    /** The attributes other than the title, one per line. */
    public String body() {
        return String.join("\n", lines);
    }
}
