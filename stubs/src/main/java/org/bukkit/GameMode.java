/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, SPECTATOR
}
