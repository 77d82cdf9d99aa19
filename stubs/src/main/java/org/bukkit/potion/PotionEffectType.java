/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.potion;

public enum PotionEffectType {
    POISON, NAUSEA
}
