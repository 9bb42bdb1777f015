/*
 * Builds the Notification objects raised for a malicious DNS hit and for a threshold breach. Each
 * one gets a title attribute, an endpoint attribute and one untyped text line.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.model.ActionTaken;
import com.hp.sdn.app.sentinel.model.ThresholdType;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.notif.AttributeEndPoint;
import com.hp.sdn.app.sentinel.notif.Notification;
import com.hp.sdn.app.sentinel.resolver.Entry;

/** Internal */
public class Notifications {
    public static final String MAL_DNS_TITLE = "Malicious DNS query.";
    public static final String TH_PRE = "Threshold [";
    public static final String TH_SUF = "] has been reached.";

    private Notifications() {
    }

    static Notification forMalHit(Entry hit, EndPointId epid) {
        Notification no = new Notification();
        no.addAttribute(MAL_DNS_TITLE, Notification.AttributeId.title);
        // The text attribute carries the matched entry quoted, with no attribute id.
        no.addAttribute("Domain Name:'" + hit.getEntry() +"'", null);
        no.addAttribute(new AttributeEndPoint(epid), Notification.AttributeId.endPoint);
        return no;
    }

    static Notification forBreach(ThresholdType type, ActionTaken actionTaken, EndPointId epid) {
        Notification no = new Notification();
        // A null actionTaken is reported as NOTIFY.
        String actStr = null == actionTaken ? "NOTIFY" : actionTaken.actionString();
        // The title embeds the type's string form; a type printing as X gives "Threshold [X] has
        // been reached."
        no.addAttribute(TH_PRE + type + TH_SUF, Notification.AttributeId.title);
        no.addAttribute(new AttributeEndPoint(epid), Notification.AttributeId.endPoint);
        no.addAttribute("Action: " + actStr, null);
        return no;
    }
}
