package com.hp.sdn.app.sentinel.messages;

import com.hp.util.dcord.Node;

/**
 * A message that carries the team node it was posted on; ApplicationContext.post sets it.
 */
public interface TeamMessage {

    Node getNode();

    void setNode(Node node);
}
