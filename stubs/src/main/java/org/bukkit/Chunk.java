/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    Entity[] getEntities();
}
