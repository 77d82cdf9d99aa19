/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

/**
 * Only the sounds the plug-in names; each key is the constant's name in lower case with dots.
 */
public enum Sound {
    ENTITY_BEE_LOOP, ENTITY_BEE_STING, ENTITY_PLAYER_ATTACK_SWEEP, ENTITY_ZOMBIE_INFECT
}
