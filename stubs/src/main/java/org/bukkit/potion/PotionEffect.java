/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
}
