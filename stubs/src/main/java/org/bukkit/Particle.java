/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

public enum Particle {
    DUST, CRIT;

    public record DustOptions(Color color, float size) {
    }
}
