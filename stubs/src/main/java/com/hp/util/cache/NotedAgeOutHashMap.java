// Stand-in for the controller's cache library (com.hp.util.cache): a map whose entries age out a
// set time after they were put; prune() takes the aged entries out and notes their keys, which
// clearDeadwood() hands over once.
package com.hp.util.cache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotedAgeOutHashMap<K, V> {

    private record Noted<V>(V value, long time) {
    }

    private final Map<K, Noted<V>> map = new ConcurrentHashMap<>();
    private final Set<K> deadwood = new HashSet<>();
    private volatile long ageOutMillis = 60_000;

    /** How long an entry lives after its put, in milliseconds. */
    public void setAgeOut(int millis) {
        ageOutMillis = millis;
    }

    public V get(K key) {
        Noted<V> n = map.get(key);
        return n == null ? null : n.value();
    }

    public V put(K key, V value) {
        Noted<V> old = map.put(key, new Noted<>(value, System.currentTimeMillis()));
        return old == null ? null : old.value();
    }

    /** Removes the entries older than the age-out and notes their keys. */
    public synchronized void prune() {
        long oldest = System.currentTimeMillis() - ageOutMillis;
        for (Iterator<Map.Entry<K, Noted<V>>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<K, Noted<V>> e = it.next();
            if (e.getValue().time() <= oldest) {
                it.remove();
                deadwood.add(e.getKey());
            }
        }
    }

    /** The keys pruned since the last call. */
    public synchronized Set<K> clearDeadwood() {
        Set<K> keys = new HashSet<>(deadwood);
        deadwood.clear();
        return keys;
    }
}
