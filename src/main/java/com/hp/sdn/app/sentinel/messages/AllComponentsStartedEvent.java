package com.hp.sdn.app.sentinel.messages;

/**
 * Every component of the application has started.
 */
public class AllComponentsStartedEvent {
}
