/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.block;

public enum Biome {
    PLAINS, SWAMP, MANGROVE_SWAMP
}
