package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.data.Proc1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The properties of an OSGi component's configuration, as given to its activate and modified
 * methods. Values may be typed or text.
 */
public class OSGiProperties implements InternalProperties {

    private volatile Map<String, Object> props = new HashMap<>();
    private final List<Proc1<InternalProperties>> listeners = new CopyOnWriteArrayList<>();

    /** Takes the component's configuration and tells the listeners. */
    public void setProperties(Map<String, Object> config) {
        props = config == null ? new HashMap<>() : new HashMap<>(config);
        for (Proc1<InternalProperties> l : listeners) {
            l.call(this);
        }
    }

    /** Takes the component's changed configuration, which replaces the earlier one. */
    public void updateProperties(Map<String, Object> config) {
        setProperties(config);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = props.get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.toString().trim());
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Object v = props.get(key);
        return v == null ? defaultValue : Integer.parseInt(v.toString().trim());
    }

    @Override
    public <E extends Enum<E>> E getEnum(String key, E defaultValue) {
        Object v = props.get(key);
        return v == null ? defaultValue : Enum.valueOf(defaultValue.getDeclaringClass(), v.toString().trim());
    }

    @Override
    public void addChangeListener(Proc1<InternalProperties> listener) {
        listeners.add(listener);
        listener.call(this);
    }
}
