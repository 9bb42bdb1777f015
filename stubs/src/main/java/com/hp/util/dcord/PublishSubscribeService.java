// Stand-in for the controller's cluster publish/subscribe service. There is one local node, so a
// published message reaches the subscribers of its topic in this process.
package com.hp.util.dcord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PublishSubscribeService {

    private final Map<String, List<Consumer<Object>>> topics = new ConcurrentHashMap<>();

    public void subscribe(String topic, Consumer<Object> subscriber) {
        topics.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void unsubscribe(String topic, Consumer<Object> subscriber) {
        topics.getOrDefault(topic, List.of()).remove(subscriber);
    }

    public void publish(String topic, Object message) {
        topics.getOrDefault(topic, List.of()).forEach(s -> s.accept(message));
    }
}
