/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    Block getHighestBlockAt(Location location);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    /**
     * Lacks THE_END and CUSTOM, which the real enum has.
     */
    enum Environment {
        NORMAL, NETHER
    }
}
