// Stand-in for the controller's OpenFlow library (com.hp.of.lib.match): a match being built.
package com.hp.of.lib.match;

import java.util.LinkedHashSet;
import java.util.Set;

public class MutableMatch {

    private final Set<MatchField> fields = new LinkedHashSet<>();

    MutableMatch() {
    }

    public MutableMatch addField(MatchField field) {
        fields.add(field);
        return this;
    }

    public Match toImmutable() {
        return new Match(new LinkedHashSet<>(fields));
    }
}
