/*
 * Stand-in for the SDN controller's OSGi framework and its Service Component Runtime (SCR).
 * It reads the OSGI-INF/*.xml component descriptors (written by maven-scr-plugin from the Felix
 * SCR annotations) from the class path and, in-process, registers the controller's stand-in
 * services, then creates, binds, activates and registers each component as SCR would.
 */
package com.hp.sdn.launcher;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.jar.JarEntry;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import com.hp.sdn.adm.TaskExecutorService;
import com.hp.magellan.devicethrottling.ThrottlerService;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.of.ctl.ControllerService;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.misc.ServiceRest;
import com.hp.sdn.teaming.TeamingAdminService;
import com.hp.sdn.sins.dd.SnmpKeyService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.hp.util.persistence.cassandra.InMemoryKeyspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Starts the application's declarative-services components without an OSGi framework.
 */
public final class Launcher {

    private static final Logger LOG = LoggerFactory.getLogger(Launcher.class);
    private static final String DIR = "OSGI-INF/";
    private static final ClassLoader LOADER = Launcher.class.getClassLoader();

    /** Registered services by interface name, in registration order. */
    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();
    /** Properties of the services that components provide (host services have none). */
    private static final Map<Object, Map<String, Object>> SERVICE_PROPS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /** Active components in activation order. */
    private static final List<Comp> ACTIVE = new CopyOnWriteArrayList<>();

    /** One reference of a component descriptor. */
    private static final class Ref {
        String name, iface, bind;
        boolean mandatory, multiple, dynamic;
        final List<Object> bound = new ArrayList<>();
    }

    /** One component descriptor and, once active, its instance. */
    private static final class Comp {
        String name, impl, activate, deactivate, modified;
        final Map<String, Object> props = new LinkedHashMap<>();
        final List<String> provides = new ArrayList<>();
        final List<Ref> refs = new ArrayList<>();
        Object instance;
    }

    /** The stand-in database: like a Cassandra cluster, it outlives a restart of the controller. */
    private static final DataStoreContext DATA_STORE = new DataStoreContext(new InMemoryKeyspace());
    /** This node's REST API; it serves the components' JAX-RS resources once they are active. */
    private static RestContainer rest;

    /** Registers the controller's stand-in services; runs before any component starts. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void hostServices() {
        register(DataStoreService.class, (DataStoreService) () -> DATA_STORE);
        register(CoordinationService.class, new CoordinationService());
        register(AlertService.class, new AlertService());
        register(LicenseService.class, new LicenseService());
        ControllerService cs = new ControllerService();
        SystemInformationService sysInfo = new SystemInformationService();
        register(ControllerService.class, cs);
        register(SystemInformationService.class, sysInfo);
        register(DeviceOwnerService.class, new DeviceOwnerService(cs, sysInfo));
        register(HealthService.class, new HealthService());
        rest = new RestContainer(sysInfo.getSystem().address(), Integer.getInteger("sdn.rest.port", 0));
        register(ServiceRest.class, new ServiceRest(rest));
        register(AppService.class, new AppService());
        register(SnmpKeyService.class, new SnmpKeyService());
        register(TeamingAdminService.class, new TeamingAdminService());
        register(TaskExecutorService.class, new TaskExecutorService());
        register(ThrottlerService.class, new ThrottlerService(cs));
    }

    private static <T> void register(Class<T> iface, T service) {
        register(iface.getName(), service);
    }

    /** Registers a service and binds it to active components with a dynamic reference to it. */
    private static void register(String iface, Object service) {
        REGISTRY.computeIfAbsent(iface, k -> new CopyOnWriteArrayList<>()).add(service);
        for (Comp c : ACTIVE) {
            for (Ref r : c.refs) {
                if (r.dynamic && r.iface.equals(iface) && (r.multiple || r.bound.isEmpty())) {
                    try {
                        bind(c, r, service);
                    } catch (Exception e) {
                        LOG.error("Binding {} to {} failed", iface, c.name, cause(e));
                    }
                }
            }
        }
    }

    /** Starts every component with its descriptor's default properties. */
    public static void start() {
        start(Collections.emptyMap());
    }

    /** Starts every component; {@code config} maps a component name to properties overriding its defaults. */
    public static synchronized void start(Map<String, Map<String, Object>> config) {
        hostServices();
        List<Comp> pending = descriptors();
        for (Comp c : pending) {
            c.props.putAll(config.getOrDefault(c.name, Map.of()));
            c.props.put("component.name", c.name);
        }
        // All components are activated at once here, even those SCR would keep delayed until their
        // service is first requested; a component still pending when this loop ends is never
        // started later, while SCR activates a component as soon as its mandatory references can
        // be met.
        for (boolean progress = true; progress;) {
            progress = false;
            for (Comp c : new ArrayList<>(pending)) {
                if (missing(c).isEmpty()) {
                    pending.remove(c);
                    activate(c);
                    progress = true;
                }
            }
        }
        for (Comp c : pending) {
            LOG.warn("Component {} not started: missing references {}", c.name, missing(c));
        }
        rest.start(REGISTRY.values().stream().flatMap(List::stream).distinct()
                .filter(s -> s.getClass().isAnnotationPresent(Path.class)).collect(Collectors.toList()));
    }

    private static List<String> missing(Comp c) {
        return c.refs.stream().filter(r -> r.mandatory && REGISTRY.getOrDefault(r.iface, List.of()).isEmpty())
                .map(r -> r.name + " (" + r.iface + ")").collect(Collectors.toList());
    }

    private static void activate(Comp c) {
        try {
            Constructor<?> ctor = Class.forName(c.impl, true, LOADER).getDeclaredConstructor();
            ctor.setAccessible(true);
            c.instance = ctor.newInstance();
            for (Ref r : c.refs) {
                List<Object> found = REGISTRY.getOrDefault(r.iface, List.of());
                for (Object s : r.multiple ? found : found.subList(0, Math.min(1, found.size()))) {
                    bind(c, r, s);
                }
            }
            call(c.instance, c.activate, c.props);
        } catch (Exception e) {
            LOG.error("Component {} failed to activate", c.name, cause(e));
            return;
        }
        ACTIVE.add(c);
        LOG.debug("Component {} active", c.name);
        SERVICE_PROPS.put(c.instance, c.props);
        for (String iface : c.provides) {
            register(iface, c.instance);
        }
    }

    /** Calls the reference's bind method, taking the service or (service, properties), once per service. */
    private static void bind(Comp c, Ref r, Object service) throws Exception {
        if (r.bound.stream().anyMatch(b -> b == service)) {
            return;
        }
        r.bound.add(service);
        for (Class<?> k = c.instance.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals(r.bind) && (p.length == 1 || p.length == 2 && p[1] == Map.class)
                        && p[0].isInstance(service)) {
                    m.setAccessible(true);
                    m.invoke(c.instance, p.length == 1 ? new Object[] {service}
                            : new Object[] {service, SERVICE_PROPS.getOrDefault(service, Map.of())});
                    return;
                }
            }
        }
        if (r.bind != null) {
            throw new NoSuchMethodException(c.impl + "." + r.bind + "(" + service.getClass().getName() + ")");
        }
    }

    /** Calls a lifecycle method taking nothing, a Map (the properties) or an int (0); none found: nothing. */
    private static void call(Object target, String name, Map<String, Object> props) throws Exception {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                // The int argument is always 0 here, while SCR passes a deactivation reason;
                // parameters such as ComponentContext are not supported, so a lifecycle method
                // taking one is not called.
                Object[] args = !m.getName().equals(name) || p.length > 1 ? null
                        : p.length == 0 ? new Object[0]
                        : p[0] == Map.class ? new Object[] {props}
                        : p[0] == int.class || p[0] == Integer.class ? new Object[] {0} : null;
                if (args != null) {
                    m.setAccessible(true);
                    m.invoke(target, args);
                    return;
                }
            }
        }
    }

    /** Deactivates the active components in reverse activation order and clears the registry. */
    public static synchronized void stop() {
        if (rest != null) {
            rest.stop();
            rest = null;
        }
        List<Comp> order = new ArrayList<>(ACTIVE);
        Collections.reverse(order);
        for (Comp c : order) {
            try {
                call(c.instance, c.deactivate, c.props);
            } catch (Exception e) {
                LOG.error("Component {} failed to deactivate", c.name, cause(e));
            }
            ACTIVE.remove(c);
            // Services leave the registry here without any unbind call to components still bound
            // to them, unlike SCR, which calls the reference's unbind method.
            REGISTRY.values().forEach(services -> services.remove(c.instance));
            LOG.debug("Component {} stopped", c.name);
        }
        REGISTRY.clear();
        SERVICE_PROPS.clear();
    }

    /** Merges {@code changes} into a component's properties and calls its modified method, if it names one. */
    public static synchronized void modify(String componentName, Map<String, Object> changes) {
        for (Comp c : ACTIVE) {
            if (c.name.equals(componentName)) {
                c.props.putAll(changes);
                try {
                    // With no modified method named, this stub only merges the properties; SCR
                    // instead deactivates the component and activates it again with the new
                    // configuration.
                    call(c.instance, c.modified, c.props);
                } catch (Exception e) {
                    LOG.error("Component {} failed to apply changes", c.name, cause(e));
                }
            }
        }
    }

    /** The first service registered under {@code iface}, or null. */
    public static <T> T service(Class<T> iface) {
        return services(iface).stream().findFirst().orElse(null);
    }

    /** Every service registered under {@code iface}, in registration order. */
    public static <T> List<T> services(Class<T> iface) {
        return REGISTRY.getOrDefault(iface.getName(), List.of()).stream().map(iface::cast)
                .collect(Collectors.toList());
    }

    /** The active instance of the named component, or null. */
    public static Object component(String name) {
        return ACTIVE.stream().filter(c -> c.name.equals(name)).map(c -> c.instance).findFirst().orElse(null);
    }

    private static Throwable cause(Exception e) {
        return e instanceof InvocationTargetException ? e.getCause() : e;
    }

    /** Reads the component descriptors OSGI-INF/*.xml of every class-path directory and jar. */
    private static List<Comp> descriptors() {
        Map<String, URL> files = new TreeMap<>();
        Map<String, Comp> comps = new LinkedHashMap<>();
        try {
            for (URL root : Collections.list(LOADER.getResources(DIR))) {
                if ("file".equals(root.getProtocol())) {
                    for (File f : new File(root.toURI()).listFiles((d, n) -> n.endsWith(".xml"))) {
                        files.putIfAbsent(f.getName(), f.toURI().toURL());
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    String jar = root.toString().substring(0, root.toString().indexOf("!/") + 2);
                    for (JarEntry e : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
                        String n = e.getName();
                        if (n.startsWith(DIR) && n.endsWith(".xml") && n.indexOf('/', DIR.length()) < 0) {
                            files.putIfAbsent(n.substring(DIR.length()), new URL(jar + n));
                        }
                    }
                }
            }
            for (URL url : files.values()) {
                try (InputStream in = url.openStream()) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setNamespaceAware(true);
                    NodeList nodes = f.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "component");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Comp c = parse((Element) nodes.item(i));
                        try {
                            if (!Modifier.isAbstract(Class.forName(c.impl, false, LOADER).getModifiers())) {
                                comps.putIfAbsent(c.name, c);
                            }
                        } catch (ClassNotFoundException ex) {
                            LOG.error("Component {}: class {} not found", c.name, c.impl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the component descriptors", e);
        }
        return new ArrayList<>(comps.values());
    }

    private static Comp parse(Element e) {
        Comp c = new Comp();
        c.name = e.getAttribute("name");
        c.activate = attr(e, "activate", "activate");
        c.deactivate = attr(e, "deactivate", "deactivate");
        c.modified = attr(e, "modified", null);
        // The enabled, immediate and configuration-policy attributes are not read, so a component
        // that SCR would leave disabled or waiting for its configuration is started all the same.
        for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element n)) {
                continue;
            }
            if ("implementation".equals(n.getLocalName())) {
                c.impl = n.getAttribute("class");
            } else if ("property".equals(n.getLocalName())) {
                c.props.put(n.getAttribute("name"), property(attr(n, "type", "String"), n));
            } else if ("service".equals(n.getLocalName())) {
                NodeList provides = n.getElementsByTagNameNS("*", "provide");
                for (int i = 0; i < provides.getLength(); i++) {
                    c.provides.add(((Element) provides.item(i)).getAttribute("interface"));
                }
            } else if ("reference".equals(n.getLocalName())) {
                // A reference's target filter and unbind method are not read in this stub; SCR
                // binds only services that match the target filter.
                Ref r = new Ref();
                r.name = n.getAttribute("name");
                r.iface = n.getAttribute("interface");
                r.bind = attr(n, "bind", null);
                String card = attr(n, "cardinality", "1..1");
                r.mandatory = card.startsWith("1");
                r.multiple = card.endsWith("n");
                r.dynamic = "dynamic".equals(n.getAttribute("policy"));
                c.refs.add(r);
            }
        }
        return c;
    }

    /** A property's value: its value attribute, else an array of the non-blank lines of its body. */
    private static Object property(String type, Element n) {
        if (n.hasAttribute("value")) {
            return convert(type, n.getAttribute("value"));
        }
        String body = n.getTextContent().trim();
        return Arrays.stream(body.isEmpty() ? new String[0] : body.split("\\s*\\n\\s*")).map(v -> convert(type, v))
                .toArray(size -> (Object[]) Array.newInstance(convert(type, "0").getClass(), size));
    }

    private static Object convert(String type, String v) {
        return switch (type) {
            case "Integer" -> Integer.valueOf(v.trim());
            case "Long" -> Long.valueOf(v.trim());
            case "Boolean" -> Boolean.valueOf(v.trim());
            case "Double" -> Double.valueOf(v.trim());
            case "Float" -> Float.valueOf(v.trim());
            case "Short" -> Short.valueOf(v.trim());
            case "Byte" -> Byte.valueOf(v.trim());
            case "Character" -> v.charAt(0);
            default -> v;
        };
    }

    private static String attr(Element e, String name, String dflt) {
        return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    /** Starts the components, stops them when the process ends and waits until it is killed. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Launcher::stop, "launcher-stop"));
        LOG.info("started");
        Thread.currentThread().join();
    }
}
