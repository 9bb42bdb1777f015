// Stand-in for the controller's OpenFlow library (com.hp.of.lib.match): a kind of match field.
package com.hp.of.lib.match;

public interface OxmFieldType {
}
