/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
