// Stand-in for the controller's coordination service (one local node): publish/subscribe, the
// cluster members (ClusterService), and distributed maps kept as local maps. A value put in a map is
// stored as the copy its class's registered serializer reads back, as a replicated map would hold it.
package com.hp.util.dcord;

import com.hp.util.serializer.Serializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoordinationService {

    private final PublishSubscribeService pubSub = new PublishSubscribeService();
    private final ClusterService cluster = new ClusterService();
    private final Map<Class<?>, Serializer<?>> serializers = new ConcurrentHashMap<>();
    private final Map<Namespace, DistributedMap<?, ?>> maps = new ConcurrentHashMap<>();

    public PublishSubscribeService getPublishSubscribeService() {
        return pubSub;
    }

    public ClusterService getClusterService() {
        return cluster;
    }

    public <T> void registerSerializer(Serializer<T> serializer, Class<T> type) {
        serializers.put(type, serializer);
    }

    public void unregisterSerializer(Class<?> type) {
        serializers.remove(type);
    }

    /** The map of that namespace, created empty on first use. */
    @SuppressWarnings("unchecked")
    public <K, V> DistributedMap<K, V> getMap(Namespace namespace) {
        return (DistributedMap<K, V>) maps.computeIfAbsent(namespace, n -> new LocalMap<>());
    }

    /** A distributed map on one node. */
    private final class LocalMap<K, V> extends ConcurrentHashMap<K, V> implements DistributedMap<K, V> {

        private static final long serialVersionUID = 1L;

        @Override
        @SuppressWarnings("unchecked")
        public V put(K key, V value) {
            Serializer<V> s = (Serializer<V>) serializers.get(value.getClass());
            return super.put(key, s == null ? value : s.decode(s.encode(value)));
        }
    }
}
