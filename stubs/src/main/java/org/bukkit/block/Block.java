/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();

    Biome getBiome();

    Location getLocation();
}
