/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender {
    boolean isOnline();

    GameMode getGameMode();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
