/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_AIR, LEFT_CLICK_BLOCK
}
