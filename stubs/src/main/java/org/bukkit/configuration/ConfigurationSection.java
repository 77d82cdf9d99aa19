/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);

    void set(String path, Object value);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);
}
