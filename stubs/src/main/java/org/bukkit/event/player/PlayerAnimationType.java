/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
