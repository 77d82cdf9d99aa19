/*
 * Translates Bukkit events into calls on the shared MosquitoManager, keeping no state beyond that
 * reference. Left clicks and arm swings are forwarded as clicks. Damage dealt by a player, or by a
 * projectile a player shot, is offered to the manager as a possible mosquito hit. Tracked
 * mosquitoes are kept from targeting, and deaths, quits and chunk unloads tell the manager to drop
 * what it holds for that entity or player.
 */
package com.dornevik.mosquitoswarm;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public final class EventsListener implements Listener {
    private final MosquitoManager mosquitoManager;

    public EventsListener(MosquitoManager mosquitoManager) {
        this.mosquitoManager = mosquitoManager;
    }

    /**
     * MONITOR priority together with ignoreCancelled means the click is forwarded only after every
     * other handler has run and left the event uncancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onLeftClickInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            mosquitoManager.handleLeftClick(event.getPlayer());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onArmSwing(PlayerAnimationEvent event) {
        // Only the ARM_SWING animation is forwarded; every other animation type is ignored.
        if (event.getAnimationType() == PlayerAnimationType.ARM_SWING) {
            mosquitoManager.handleLeftClick(event.getPlayer());
        }
    }

    /**
     * HIGHEST rather than MONITOR, because this handler may cancel the event and MONITOR handlers
     * are not meant to change the outcome.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onMosquitoDamaged(EntityDamageByEntityEvent event) {
        // The attacker is either a player directly or the player who shot the projectile
        Player attacker = null;
        if (event.getDamager() instanceof Player player) {
            attacker = player;
        } else if (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            attacker = player;
        }

        // Damage from mobs, or from projectiles shot by non-players, is left alone.
        if (attacker == null) {
            return;
        }

        // When the manager reports the hit as handled, the normal damage is cancelled.
        if (mosquitoManager.handleMosquitoHit(event.getEntity(), attacker)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        // Cancelling keeps a tracked entity from taking a target through the normal targeting
        // event.
        if (mosquitoManager.isTrackedMosquito(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        mosquitoManager.onEntityRemoved(event.getEntity().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        mosquitoManager.clearPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        // Every entity in the unloading chunk is reported, tracked or not, and the manager is
        // given each UUID.
        for (Entity entity : chunk.getEntities()) {
            mosquitoManager.onEntityRemoved(entity.getUniqueId());
        }
    }
}
