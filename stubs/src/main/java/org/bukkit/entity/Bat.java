/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.entity;

public interface Bat extends LivingEntity {
    void setAware(boolean aware);
}
