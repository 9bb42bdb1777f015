// Stand-in for the controller's coordination service (com.hp.util.dcord): a map shared by the
// nodes of a team.
package com.hp.util.dcord;

import java.util.Map;

public interface DistributedMap<K, V> extends Map<K, V> {
}
