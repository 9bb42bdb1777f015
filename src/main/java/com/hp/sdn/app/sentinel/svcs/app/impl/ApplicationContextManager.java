/*
 * Several components share one object built by activate, which must run before anything else is
 * called: it creates the data directory and loads the property file from it, points the key files
 * at it, subscribes to the message topic and starts a scheduler. Configuration stores also live in
 * that directory. Deactivate undoes the subscription and the scheduler. A posted message never
 * goes straight to the local MessageDispatcher; handlers added here see it only when the
 * publish/subscribe service delivers it back to the subscriber made in activate.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.messages.TeamMessage;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.ConfigStoreFactory;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.app.sentinel.svcs.app.PropertyManager;
import com.hp.sdn.app.sentinel.utils.SentinelCrypto;
import com.hp.sdn.system.SystemRole;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.netflix.astyanax.Keyspace;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application context: the keyspace of the controller's data store, the configuration stores
 * and properties kept as files in the data directory, the metric registry, and the cluster-wide
 * side of the message bus: {@link #post} goes through the controller's publish/subscribe service
 * so that every node of the team receives it (a TeamMessage with this node as its origin), and
 * each node hands what it receives to its MessageDispatcher, where the handlers added here are
 * registered too.
 */
@Component(immediate = true)
@Service({ApplicationContext.class, ConfigStoreFactory.class, KeyspaceProviderService.class})
public class ApplicationContextManager implements ApplicationContext, ConfigStoreFactory,
        KeyspaceProviderService {

    private static final Logger log = LoggerFactory.getLogger(ApplicationContextManager.class);

    // One topic serves both publish and subscribe, so changing it on one side alone would stop
    // delivery.
    private static final String TOPIC = "com.hp.sdn.app.sentinel";
    private static final String PROPERTIES_FILE = "sentinel.properties";

    // The constant holds the property's key, not the directory. Its default "data" is a relative
    // path, resolved against the process's working directory.
    @Property(name = "data.dir", value = "data")
    static final String DATA_DIR = "data.dir";

    // The references are volatile so that every calling thread sees the service the component
    // runtime bound.
    @Reference
    private volatile DataStoreService<DataStoreContext> dataStore;

    @Reference
    private volatile CoordinationService coordSvc;

    @Reference
    private volatile MessageDispatcher msgDispatcher;

    @Reference
    private volatile SystemInformationService sysInfo;

    private final MetricRegistry metrics = new MetricRegistry();
    // The subscriber is kept in a field so that deactivate can pass unsubscribe the very instance
    // that was subscribed; a new lambda there would not match it. It reads msgDispatcher at each
    // delivery, not at creation.
    private final Consumer<Object> subscriber = m -> msgDispatcher.post(m);
    // Set by activate; until then getStore and executionContext have no directory or scheduler to
    // work with.
    private File dataDir;
    private PropertyManager properties;
    private ScheduledExecutorService scheduler;

    @Activate
    protected void activate(Map<String, Object> config) throws IOException {
        // String.valueOf turns a missing property into the text "null", which then becomes the
        // directory name.
        dataDir = new File(String.valueOf(config.get(DATA_DIR)));
        // When the path already holds a directory, nothing is created. When a plain file sits
        // there, mkdirs fails, and the IOException stops activation.
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("Cannot create data directory " + dataDir);
        }
        // An existing file is read now. A missing one starts empty and is first written by commit.
        properties = new PropertyFile(new File(dataDir, PROPERTIES_FILE));
        SentinelCrypto.useKeyDirectory(dataDir);
        coordSvc.getPublishSubscribeService().subscribe(TOPIC, subscriber);
        // Two threads run every periodic task the application schedules, so a long task delays the
        // others.
        scheduler = Executors.newScheduledThreadPool(2, NamedThreadFactory.namedThreads("sentinel-exec"));
        log.info("Application context activated, data in {}", dataDir.getAbsolutePath());
    }

    @Deactivate
    protected void deactivate() {
        // Uses the same subscriber instance that activate subscribed, which is what lets the
        // subscription be found and removed.
        coordSvc.getPublishSubscribeService().unsubscribe(TOPIC, subscriber);
        // shutdownNow interrupts running tasks and drops queued ones instead of letting them
        // finish.
        scheduler.shutdownNow();
    }

    @Override
    public Keyspace get() {
        // Asked of the data store on each call rather than cached, so the keyspace it returns is
        // the one the current binding gives.
        return dataStore.getContext().getKeyspace();
    }

    @Override
    public void post(Object message) {
        // Stamps the message with the first active node that is local; when no active node is
        // local, the node is set to null.
        if (message instanceof TeamMessage) {
            ((TeamMessage) message).setNode(coordSvc.getClusterService().getActiveNodes().stream()
                    .filter(Node::isLocal).findFirst().orElse(null));
        }
        // Published only; the local handlers receive it through the subscription like every other
        // node.
        coordSvc.getPublishSubscribeService().publish(TOPIC, message);
    }

    @Override
    public <T> void addHandler(Class<T> type, MessageHandler<T> handler) {
        msgDispatcher.addMsgHandler(type, handler);
    }

    @Override
    public <T> void removeHandler(Class<T> type, MessageHandler<T> handler) {
        msgDispatcher.removeMsgHandler(type, handler);
    }

    @Override
    public ConfigProperties config() {
        return properties;
    }

    @Override
    public MetricRegistry metricRegistry() {
        return metrics;
    }

    @Override
    public <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String name) {
        // Each call builds a new store over the file of that name in the data directory, so two
        // calls with one name give two stores over a single file.
        return new AsyncConfigStore<>(new File(dataDir, name), serializer);
    }

    /** The stand-in controller is one node, never teamed. */
    @Override
    public boolean isTeamed() {
        return false;
    }

    @Override
    public IpAddress getTeamIp() {
        // Null, which agrees with isTeamed always answering false.
        return null;
    }

    @Override
    public SystemInformationService.Id sysId() {
        return sysInfo.getSystem().getId();
    }

    /** The controller's team leader is LEADER, every other member MEMBER. */
    @Override
    public SystemRole getRole() {
        // LEADER exactly when the cluster's leader node is this local node.
        return coordSvc.getClusterService().getLeader().isLocal() ? SystemRole.LEADER : SystemRole.MEMBER;
    }

    @Override
    public ScheduledExecutorService executionContext() {
        return scheduler;
    }
}
