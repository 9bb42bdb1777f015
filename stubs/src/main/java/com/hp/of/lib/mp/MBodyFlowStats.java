// Stand-in for the controller's OpenFlow library (com.hp.of.lib.mp): the statistics of one flow
// entry of a switch's flow table.
package com.hp.of.lib.mp;

import com.hp.of.lib.match.Match;
import com.hp.of.lib.msg.OfmFlowMod;

public class MBodyFlowStats {

    private final OfmFlowMod flow;

    /** The entry that {@code flow} (an ADD) put in the table. */
    public MBodyFlowStats(OfmFlowMod flow) {
        this.flow = flow;
    }

    public long getCookie() {
        return flow.getCookie();
    }

    public Match getMatch() {
        return flow.getMatch();
    }

    public int getPriority() {
        return flow.getPriority();
    }

    @Override
    public String toString() {
        return "prio=" + flow.getPriority() + " cookie=0x" + Long.toHexString(flow.getCookie()) + " match="
                + flow.getMatch();
    }
}
