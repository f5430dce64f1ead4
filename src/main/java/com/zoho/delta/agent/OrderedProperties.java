package com.zoho.delta.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * String properties that keep the order of the file they were loaded from, so delta_agent.properties
 * is written back in its own order. Reading and writing use the java.util.Properties file format.
 */
public class OrderedProperties {

    private final Map<String, String> properties = Collections.synchronizedMap(new LinkedHashMap<>());

    public void load(InputStream input) throws IOException {
        // Properties.load calls put for each parsed pair, so this put records the pairs in file
        // order. A repeated key keeps its first position and takes its last value.
        new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                properties.put((String) key, (String) value);
                return null;
            }
        }.load(input);
    }

    /**
     * Writes in the order kept here rather than the order of a hash table.
     */
    public void store(OutputStream output, String comments) throws IOException {
        // Iterating a synchronized map needs its lock, so the entries are copied under it and
        // written outside it.
        Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<>();
        synchronized (properties) {
            properties.forEach((key, value) -> entries.add(Map.entry(key, value)));
        }
        // Properties.store writes what entrySet returns, so this order is the file order.
        new Properties() {
            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                return entries;
            }
        }.store(output, comments);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getOrDefault(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return getProperties().entrySet();
    }

    /**
     * A read-only view in file order.
     */
    public Map<String, String> getProperties() {
        // Callers cannot change the map through this view; entrySet is read-only for the same
        // reason.
        return Collections.unmodifiableMap(properties);
    }
}
