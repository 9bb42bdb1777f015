package com.hp.sdn.app.sentinel.messages;

import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;

/**
 * Posted when an exception host is added, deleted or modified; a modification also carries the
 * entry as it was.
 */
public class ExceptionEntryEvent {

    public enum Type {
        ADDED, DELETED, MODIFIED
    }

    private final Type type;
    private final ExceptionEntry payload;
    private final ExceptionEntry original;

    public ExceptionEntryEvent(Type type, ExceptionEntry payload) {
        this(type, payload, null);
    }

    /** A MODIFIED event from the entry as it was and as it is now. */
    public ExceptionEntryEvent(ExceptionEntry original, ExceptionEntry payload) {
        this(Type.MODIFIED, payload, original);
    }

    private ExceptionEntryEvent(Type type, ExceptionEntry payload, ExceptionEntry original) {
        this.type = type;
        this.payload = payload;
        this.original = original;
    }

    public Type type() {
        return type;
    }

    public ExceptionEntry payload() {
        return payload;
    }

    public ExceptionEntry getOriginal() {
        return original;
    }
}
