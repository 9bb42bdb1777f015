package com.hp.sdn.app.sentinel.messages;

import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.util.dcord.Node;

/**
 * The quarantine answer settings changed from the old to the new: every node updates the ACL
 * rules of its datapaths, and the node that posted it stores the new settings.
 */
public class UpdateACLRuleMsg implements TeamMessage {

    /** What changed. */
    public enum Type { QUARANTINE_PROPS_CHANGE }

    private final Type type;
    private final QuarantinePropsInfo oldQuarantinePropsInfo;
    private final QuarantinePropsInfo newQuarantinePropsInfo;
    private Node node;

    public UpdateACLRuleMsg(Type type, QuarantinePropsInfo oldInfo, QuarantinePropsInfo newInfo) {
        this.type = type;
        this.oldQuarantinePropsInfo = oldInfo;
        this.newQuarantinePropsInfo = newInfo;
    }

    public QuarantinePropsInfo getOldQuarantinePropsInfo() {
        return oldQuarantinePropsInfo;
    }

    public QuarantinePropsInfo getNewQuarantinePropsInfo() {
        return newQuarantinePropsInfo;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "UpdateACLRuleMsg[" + type + "]";
    }
}
