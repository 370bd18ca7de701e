package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server API's ConfigurationSection: values under dotted paths, with nested
 * sections whose keys keep the order in which they were read or set.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    /**
     * A missing path always gives null here, as no defaults are kept; Bukkit falls back to the
     * value in the configuration's defaults when one is set.
     */
    public Object get(String path) {
        String[] keys = path.split("\\.");
        ConfigurationSection parent = parentOf(keys, false);
        return parent == null ? null : parent.values.get(keys[keys.length - 1]);
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        // The path separator is always a dot here; Bukkit takes it from the configuration's
        // options, where it can be changed.
        String[] keys = path.split("\\.");
        ConfigurationSection parent = parentOf(keys, value != null);
        if (parent == null) {
            return;
        }
        if (value == null) {
            parent.values.remove(keys[keys.length - 1]);
        } else {
            parent.values.put(keys[keys.length - 1], value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object item : raw) {
                if (item != null && !(item instanceof Map)) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object item : raw) {
                if (item instanceof Map<?, ?> map) {
                    list.add(map);
                }
            }
        }
        return list;
    }

    /** Adds the entries of a map read from a file, turning nested maps into sections. */
    protected void putAll(Map<?, ?> map) {
        map.forEach((key, value) -> {
            Object stored = value;
            if (value instanceof Map<?, ?> child) {
                ConfigurationSection section = new ConfigurationSection();
                section.putAll(child);
                stored = section;
            }
            values.put(String.valueOf(key), stored);
        });
    }

    /** The values as plain nested maps, for writing to a file. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }

    /** The section that holds the last key, created on the way when asked; null if missing. */
    private ConfigurationSection parentOf(String[] keys, boolean create) {
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1 && section != null; i++) {
            Object child = section.values.get(keys[i]);
            if (create && !(child instanceof ConfigurationSection)) {
                child = new ConfigurationSection();
                section.values.put(keys[i], child);
            }
            section = child instanceof ConfigurationSection found ? found : null;
        }
        return section;
    }
}
