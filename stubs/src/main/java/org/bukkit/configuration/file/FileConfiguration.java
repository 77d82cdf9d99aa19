/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Values by dotted path; a nested map becomes a child section. The typed getters give the default
 * when the value is missing or of another type.
 */
public abstract class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Only the keys of this section itself: the plug-in walks nested sections on its own. */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public Object get(String path) {
        // Never falls back to defaults, as Bukkit's get does for a missing path.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
        return child == null ? null : child.get(path.substring(dot + 1));
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
            (child == null ? createSection(path.substring(0, dot)) : child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = createSection(path);
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
        } else {
            values.put(path, value);
        }
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new YamlConfiguration();
        set(path, section);
        return section;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        // Turns every element to text; Bukkit keeps only strings and primitive wrappers, dropping
        // nulls, lists and maps.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
