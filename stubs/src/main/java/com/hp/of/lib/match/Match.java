// Stand-in for the controller's OpenFlow library (com.hp.of.lib.match): an immutable flow match,
// a set of fields (their order does not matter).
package com.hp.of.lib.match;

import java.util.Collections;
import java.util.Set;

public class Match {

    private final Set<MatchField> fields;

    Match(Set<MatchField> fields) {
        this.fields = fields;
    }

    public Set<MatchField> getMatchFields() {
        return Collections.unmodifiableSet(fields);
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Match && ((Match) o).fields.equals(fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }
}
