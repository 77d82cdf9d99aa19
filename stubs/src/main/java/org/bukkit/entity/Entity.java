/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isValid();

    boolean isDead();

    void remove();

    void setGravity(boolean gravity);

    void setSilent(boolean silent);

    void setPersistent(boolean persistent);

    void customName(Component name);

    void setCustomNameVisible(boolean visible);

    PersistentDataContainer getPersistentDataContainer();
}
