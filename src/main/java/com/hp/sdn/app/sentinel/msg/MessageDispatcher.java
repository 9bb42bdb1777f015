package com.hp.sdn.app.sentinel.msg;

/**
 * The local message bus: a handler registered for a class receives the messages of that class
 * and of its subclasses, in the order they were posted.
 */
public interface MessageDispatcher {

    <T> void addMsgHandler(Class<T> type, MessageHandler<T> handler);

    <T> void removeMsgHandler(Class<T> type, MessageHandler<T> handler);

    void post(Object message);

    /** Removes every registered handler. */
    void clearHandlers();
}
