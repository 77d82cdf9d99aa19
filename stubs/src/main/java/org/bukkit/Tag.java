/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

public interface Tag<T> {
    Tag<Material> LEAVES = material -> material.name().endsWith("_LEAVES");
    Tag<Material> LOGS = material -> material.name().endsWith("_LOG");

    boolean isTagged(T item);
}
