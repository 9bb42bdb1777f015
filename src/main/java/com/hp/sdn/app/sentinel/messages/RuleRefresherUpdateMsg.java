package com.hp.sdn.app.sentinel.messages;

/**
 * Suspend or resume the refreshing of the DNS divert rules.
 */
public class RuleRefresherUpdateMsg {

    private final MsgType messageType;

    public RuleRefresherUpdateMsg(MsgType messageType) {
        this.messageType = messageType;
    }

    public MsgType getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return "RuleRefresherUpdateMsg[" + messageType + "]";
    }
}
