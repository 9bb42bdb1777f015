package com.hp.sdn.app.sentinel.msg;

/**
 * Receives the messages of one type from the message bus.
 */
public interface MessageHandler<T> {

    void handle(T message);
}
