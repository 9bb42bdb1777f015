package com.hp.sdn.app.sentinel.svcs.app;

import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.util.ip.IpAddress;
import com.hp.sdn.system.SystemRole;
import com.netflix.astyanax.Keyspace;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The application's shared context: the keyspace, the configuration stores and properties, the
 * metric registry and the cluster-wide message bus.
 */
public interface ApplicationContext {

    /** The application's Cassandra keyspace. */
    Keyspace get();

    /**
     * Posts a message to the handlers of its class (and super classes) on every node of the
     * team; a TeamMessage carries this node.
     */
    void post(Object message);

    /** Registers a handler for messages of the given class and its subclasses. */
    <T> void addHandler(Class<T> type, MessageHandler<T> handler);

    /** Removes a handler registered for the given class. */
    <T> void removeHandler(Class<T> type, MessageHandler<T> handler);

    /** The application's configuration properties. */
    ConfigProperties config();

    /** The application's metric registry. */
    MetricRegistry metricRegistry();

    /** The configuration store of the given name, read and written through the serializer. */
    <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String name) throws Exception;

    /** Whether this node is a member of a team (a cluster of controllers). */
    boolean isTeamed();

    /** The team's shared address, or null when this node is not teamed. */
    IpAddress getTeamIp();

    /** This controller node's id. */
    SystemInformationService.Id sysId();

    /** This node's role in its team. */
    SystemRole getRole();

    /** The application's scheduler for periodic tasks. */
    ScheduledExecutorService executionContext();
}
