// Stand-in for the controller's OpenFlow library (com.hp.of.lib.match): creates matches.
package com.hp.of.lib.match;

import com.hp.of.lib.ProtocolVersion;

public final class MatchFactory {

    private MatchFactory() {
    }

    public static MutableMatch createMatch(ProtocolVersion pv) {
        return new MutableMatch();
    }
}
