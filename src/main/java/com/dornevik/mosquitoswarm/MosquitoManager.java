/*
 * Spawns bat entities that act as mosquitoes around players and drives them each tick. Spawning
 * runs in three steps: collectSpawnSnapshots reads live player and world data into records,
 * computeSpawnDecisions applies the cap, attachment, cooldown and chance rolls using only those
 * records and the maps, and executeSpawnDecisions re-checks each player before spawning.
 * tickMosquitoes moves every tracked bat. Ordinary ones bite once when close and vanish, while
 * malaria ones latch onto the player's face until they are slapped or a timer runs out. Four
 * concurrent maps hold the shared state, and unregisterMosquito keeps the entity, per-player set
 * and attachment maps consistent when a mosquito goes away. The settings are an immutable object
 * that is replaced whole on reload.
 */
package com.dornevik.mosquitoswarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class MosquitoManager {
    /**
     * Fixed string returned by getPaperTargetVersion; nothing else in the class reads it.
     */
    private static final String TARGET_API = "1.21.11";

    /**
     * Turns '&'-prefixed legacy color codes into components; color() runs every configured message
     * and entity name through it.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Tag key written with byte 1 onto every spawned bat in configureMosquitoEntity.
     */
    private final NamespacedKey mosquitoKey;
    /**
     * Tag key written only onto malaria bats, alongside mosquitoKey.
     */
    private final NamespacedKey malariaKey;

    /**
     * Live state keyed by bat UUID; an entry here is what isTrackedMosquito reports, and entries
     * leave only through unregisterMosquito or shutdown.
     */
    private final ConcurrentMap<UUID, MosquitoState> mosquitoesByEntity = new ConcurrentHashMap<>();
    /**
     * Per-player wall-clock deadline in millis before which no spawn is decided; a missing entry
     * reads as 0, so a player is eligible on their first check.
     */
    private final ConcurrentMap<UUID, Long> nextSpawnAtMillis = new ConcurrentHashMap<>();
    /**
     * Per-player set of tracked bat ids, used for the active-count cap; emptied sets are dropped,
     * so getActiveCount then reports 0.
     */
    private final ConcurrentMap<UUID, Set<UUID>> activeByPlayer = new ConcurrentHashMap<>();
    /**
     * Player UUID to the entity id of the malaria bat attached to them; put overwrites, so one
     * entry per player, and while it exists computeSpawnDecisions skips that player.
     */
    private final ConcurrentMap<UUID, UUID> attachedMalariaByPlayer = new ConcurrentHashMap<>();

    /**
     * volatile so a Settings object built by reloadSettings on one thread is seen whole by readers
     * on another.
     */
    private volatile Settings settings;

    /**
     * Keys are namespaced by the plugin, and settings come from the plugin's config as it stands
     * at construction.
     */
    public MosquitoManager(JavaPlugin plugin) {
        this.mosquitoKey = new NamespacedKey(plugin, "mosquito");
        this.malariaKey = new NamespacedKey(plugin, "malaria_mosquito");
        this.settings = Settings.from(plugin.getConfig(), plugin.getLogger());
    }

    /**
     * Existing mosquitoes keep their own state but pick up the new speeds, distances, sounds and
     * messages on their next tick.
     */
    public void reloadSettings(FileConfiguration config, Logger logger) {
        this.settings = Settings.from(config, logger);
    }

    public String getPaperTargetVersion() {
        return TARGET_API;
    }

    /**
     * At least 20 ticks, as enforced in Settings.from.
     */
    public long getCheckIntervalTicks() {
        return settings.checkIntervalTicks;
    }

    /**
     * Players failing isSpawnContextValid are left out entirely, so they never reach the chance
     * roll or get a cooldown.
     */
    public List<SpawnSnapshot> collectSpawnSnapshots() {
        List<SpawnSnapshot> snapshots = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isSpawnContextValid(player)) {
                continue;
            }

            UUID playerId = player.getUniqueId();
            int activeCount = getActiveCount(playerId);
            // Biome of the block at the player's feet, reduced to a swamp flag for the malaria
            // roll.
            Biome biome = player.getLocation().getBlock().getBiome();
            snapshots.add(new SpawnSnapshot(playerId, isSwampBiome(biome), activeCount));
        }
        return snapshots;
    }

    /**
     * Checks run in order: the cap, an attached malaria bat, the cooldown, then the chance roll.
     * The cooldown is only set when a spawn is decided, so a failed roll leaves the player
     * eligible at the next check.
     */
    public List<SpawnDecision> computeSpawnDecisions(List<SpawnSnapshot> snapshots, long nowMillis) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<SpawnDecision> decisions = new ArrayList<>();

        for (SpawnSnapshot snapshot : snapshots) {
            // The count comes from the snapshot and may already be stale; executeSpawnDecisions
            // checks it again with the live value.
            if (snapshot.activeCount() >= settings.maxActivePerPlayer) {
                continue;
            }

            // No new mosquitoes while a malaria mosquito is attached to the player.
            if (attachedMalariaByPlayer.containsKey(snapshot.playerId())) {
                continue;
            }

            // A player never seen before gets 0 here, so any positive nowMillis passes.
            long nextSpawn = nextSpawnAtMillis.getOrDefault(snapshot.playerId(), 0L);
            if (nowMillis < nextSpawn) {
                continue;
            }

            // nextDouble is in [0,1), so a spawnChance of 1.0 never skips. With the default 0.05,
            // about one check in twenty yields a spawn.
            if (random.nextDouble() > settings.spawnChance) {
                continue;
            }

            // This is a second, independent roll made only in swamp biomes. With the defaults 0.05
            // and 0.20, a swamp player gets a malaria mosquito on about 1% of checks.
            boolean malaria = snapshot.swampBiome() && random.nextDouble() < settings.swampMalariaChance;
            decisions.add(new SpawnDecision(snapshot.playerId(), malaria));

            // Start the player's cooldown as soon as a spawn is decided.
            nextSpawnAtMillis.put(snapshot.playerId(), nowMillis + randomCooldownMillis(random));
        }

        return decisions;
    }

    /**
     * The cooldown was already started when the decision was made, so a player who fails these
     * re-checks loses this spawn until it ends.
     */
    public void executeSpawnDecisions(List<SpawnDecision> decisions) {
        for (SpawnDecision decision : decisions) {
            Player player = Bukkit.getPlayer(decision.playerId());
            // The player may have left, died or moved under a roof since the snapshot was taken.
            if (player == null || !player.isOnline() || !isSpawnContextValid(player)) {
                continue;
            }
            // Compared against the live set size, because admin spawns or earlier decisions may
            // have raised it since the snapshot.
            if (getActiveCount(player.getUniqueId()) >= settings.maxActivePerPlayer) {
                continue;
            }
            spawnMosquito(player, decision.malaria());
        }
    }

    /**
     * Skips context, cap, cooldown and chance checks. A count below 1 becomes 1, so 0 spawns one
     * mosquito, and the returned value is the number actually spawned.
     */
    public int spawnForAdmin(Player target, boolean malaria, int count) {
        int safeCount = Math.max(1, count);
        for (int index = 0; index < safeCount; index++) {
            spawnMosquito(target, malaria);
        }
        return safeCount;
    }

    /**
     * Iterating the concurrent map's values tolerates unregisterMosquito removing entries
     * mid-loop.
     */
    public void tickMosquitoes() {
        if (mosquitoesByEntity.isEmpty()) {
            return;
        }

        for (MosquitoState state : mosquitoesByEntity.values()) {
            Entity raw = Bukkit.getEntity(state.entityId);
            // The bat is already gone or dying, so only the state is forgotten and no removal is
            // attempted.
            if (!(raw instanceof Bat bat) || !bat.isValid() || bat.isDead()) {
                unregisterMosquito(state.entityId, false);
                continue;
            }

            Player player = Bukkit.getPlayer(state.targetPlayerId);
            // Without a live target nothing can steer the bat, so it is removed from the world
            // too.
            if (player == null || !player.isOnline() || player.isDead()) {
                unregisterMosquito(state.entityId, true);
                continue;
            }

            // A bat cannot follow its target into another world, so a world mismatch discards it.
            if (!Objects.equals(player.getWorld().getUID(), bat.getWorld().getUID())) {
                unregisterMosquito(state.entityId, true);
                continue;
            }

            // Incremented before the handlers run, so the first handled tick sees 1. The count
            // drives orbit phase, lifetime and particle cadence.
            state.lifeTicks++;
            if (state.malaria) {
                tickMalaria(bat, player, state);
            } else {
                tickNormal(bat, player, state);
            }
        }
    }

    /**
     * Returns true only when this click killed a real attached malaria bat. A leftover map entry
     * is cleared with remove(key, value), so a newer attachment for the same player is not
     * dropped.
     */
    public boolean handleLeftClick(Player player) {
        UUID attachedEntityId = attachedMalariaByPlayer.get(player.getUniqueId());
        if (attachedEntityId == null) {
            return false;
        }

        MosquitoState state = mosquitoesByEntity.get(attachedEntityId);
        if (state == null || !state.malaria || !state.attached) {
            attachedMalariaByPlayer.remove(player.getUniqueId(), attachedEntityId);
            return false;
        }

        player.sendMessage(color(settings.killedMessage));
        player.playSound(player.getLocation(), settings.slapSound, 0.9f, 1.1f);
        unregisterMosquito(attachedEntityId, true);
        return true;
    }

    /**
     * Any hit on a tracked bat kills it outright. An attached malaria bat sends the kill message
     * to its owner, who may not be the attacker; any other bat sends the slap text to the
     * attacker's action bar. Untracked entities return false.
     */
    public boolean handleMosquitoHit(Entity target, Player attacker) {
        MosquitoState state = mosquitoesByEntity.get(target.getUniqueId());
        if (state == null) {
            return false;
        }

        if (state.malaria && state.attached) {
            Player owner = Bukkit.getPlayer(state.targetPlayerId);
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(color(settings.killedMessage));
            }
        } else {
            attacker.sendActionBar(color(settings.slapMessage));
        }

        attacker.playSound(attacker.getLocation(), settings.slapSound, 0.9f, 1.1f);
        unregisterMosquito(state.entityId, true);
        return true;
    }

    public boolean isTrackedMosquito(UUID entityId) {
        return mosquitoesByEntity.containsKey(entityId);
    }

    /**
     * The entity is already leaving the world, so only the state maps are cleaned.
     */
    public void onEntityRemoved(UUID entityId) {
        unregisterMosquito(entityId, false);
    }

    /**
     * Iterates a copy because unregisterMosquito shrinks and may drop the live set. The attachment
     * is removed even when no bats remain, and the spawn cooldown entry is kept.
     */
    public void clearPlayer(UUID playerId) {
        Set<UUID> entityIds = activeByPlayer.get(playerId);
        if (entityIds == null || entityIds.isEmpty()) {
            attachedMalariaByPlayer.remove(playerId);
            return;
        }

        for (UUID entityId : List.copyOf(entityIds)) {
            unregisterMosquito(entityId, true);
        }

        attachedMalariaByPlayer.remove(playerId);
    }

    /**
     * Removes every tracked bat from the world first, then clears all maps including cooldowns, so
     * nothing outlives the plugin.
     */
    public void shutdown() {
        for (UUID entityId : List.copyOf(mosquitoesByEntity.keySet())) {
            unregisterMosquito(entityId, true);
        }

        mosquitoesByEntity.clear();
        activeByPlayer.clear();
        attachedMalariaByPlayer.clear();
        nextSpawnAtMillis.clear();
    }

    /**
     * Each ordinary mosquito ends in one of two ways: it bites once and is removed, or it is
     * removed when its lifetime runs out.
     */
    private void tickNormal(Bat bat, Player player, MosquitoState state) {
        // With the default of 20 seconds the limit is 400 ticks, and because the test is strict
        // the bat is removed on tick 401.
        if (state.lifeTicks > settings.maxLifetimeTicks) {
            unregisterMosquito(state.entityId, true);
            return;
        }

        // 0.45 is the vertical bob amplitude in blocks around the eye.
        Location desired = buildOrbitTarget(player, state, 0.45);
        moveTowards(bat, desired, settings.moveSpeed);
        maybePlayBuzz(player, bat, state);

        // Squared distances avoid a square root. biteDistanceSquared is already squared in
        // Settings, so the default 0.5 becomes 0.25.
        if (bat.getLocation().distanceSquared(player.getEyeLocation()) <= settings.biteDistanceSquared) {
            player.damage(settings.damage, bat);
            sendRandomBiteMessage(player);
            player.playSound(player.getLocation(), settings.biteSound, 0.8f, 1.35f);
            unregisterMosquito(state.entityId, true);
        }
    }

    /**
     * Malaria bats have no lifetime limit. They approach 25% faster with a flatter bob and red
     * dust, then once attached they are pinned to the face until the timer expires.
     */
    private void tickMalaria(Bat bat, Player player, MosquitoState state) {
        if (!state.attached) {
            Location desired = buildOrbitTarget(player, state, 0.25);
            moveTowards(bat, desired, settings.moveSpeed * 1.25);
            maybePlayBuzz(player, bat, state);

            // One dust particle every fifth tick marks it as a malaria mosquito during the
            // approach.
            if (state.lifeTicks % 5 == 0) {
                bat.getWorld().spawnParticle(
                        Particle.DUST,
                        bat.getLocation(),
                        1,
                        0.04,
                        0.04,
                        0.04,
                        new Particle.DustOptions(Color.fromRGB(190, 35, 35), 0.6f)
                );
            }

            // The default attach distance of 0.55 is compared as 0.3025 squared.
            if (bat.getLocation().distanceSquared(player.getEyeLocation()) <= settings.attachDistanceSquared) {
                attachMalariaToPlayer(player, state);
            }
            return;
        }

        // Each tick the bat is teleported 0.24 blocks ahead of the eyes along the look direction,
        // jittered up to 0.05 per axis and lowered 0.16, so it stays in view wherever the player
        // looks.
        Location eye = player.getEyeLocation();
        Vector forward = eye.getDirection().normalize().multiply(0.24);
        Vector jitter = randomVector(0.05);
        Location anchor = eye.clone().add(forward).add(jitter).add(0.0, -0.16, 0.0);
        bat.teleport(anchor);

        if (state.lifeTicks % 4 == 0) {
            bat.getWorld().spawnParticle(Particle.CRIT, anchor, 1, 0.03, 0.03, 0.03, 0.0);
        }

        // Expiry is checked against wall-clock millis, not lifeTicks.
        if (System.currentTimeMillis() >= state.attachExpiresAtMillis) {
            applyMalariaFailure(player, bat);
            unregisterMosquito(state.entityId, true);
        }
    }

    /**
     * Setting both the state flag and the player map matters: the map blocks new spawns and lets
     * handleLeftClick find the bat. With the defaults of 3 to 5 seconds the window is 3000 to 5000
     * ms.
     */
    private void attachMalariaToPlayer(Player player, MosquitoState state) {
        state.attached = true;
        state.attachExpiresAtMillis = System.currentTimeMillis() + randomAttachMillis();
        attachedMalariaByPlayer.put(player.getUniqueId(), state.entityId);

        Component warning = color(settings.malariaWarningMessage);
        player.sendMessage(warning);
        player.sendActionBar(warning);
    }

    /**
     * Duration is in ticks (seconds × 20). The amplifier is level minus one, so the default level
     * 2 with 10 seconds becomes amplifier 1 for 200 ticks, and nausea defaults to 100 ticks at
     * amplifier 0.
     */
    private void applyMalariaFailure(Player player, Bat source) {
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.POISON,
                settings.poisonSeconds * 20,
                Math.max(0, settings.poisonLevel - 1),
                true,
                true,
                true
        ));

        player.addPotionEffect(new PotionEffect(
                PotionEffectType.NAUSEA,
                settings.nauseaSeconds * 20,
                0,
                true,
                true,
                true
        ));

        player.damage(settings.instantDamage, source);
        player.sendMessage(color(settings.malariaHitMessage));
        player.playSound(player.getLocation(), settings.malariaFailSound, 1.0f, 0.95f);
    }

    /**
     * Picks a message uniformly. An empty list sends nothing, though Settings.from already
     * replaces an empty config list with built-in lines.
     */
    private void sendRandomBiteMessage(Player player) {
        if (settings.biteRpMessages.isEmpty()) {
            return;
        }

        int index = ThreadLocalRandom.current().nextInt(settings.biteRpMessages.size());
        Component message = color(settings.biteRpMessages.get(index));
        if (settings.biteInActionbar) {
            player.sendActionBar(message);
        } else {
            player.sendMessage(message);
        }
    }

    /**
     * Null text becomes an empty component, so a missing message renders as nothing.
     */
    private Component color(String text) {
        return legacy.deserialize(Objects.requireNonNullElse(text, ""));
    }

    /**
     * Counts down once per tick. After playing, the wait is 8 to 14 ticks because nextInt's upper
     * bound is exclusive.
     */
    private void maybePlayBuzz(Player player, Bat bat, MosquitoState state) {
        if (state.buzzCooldownTicks > 0) {
            state.buzzCooldownTicks--;
            return;
        }

        player.playSound(bat.getLocation(), settings.buzzSound, settings.buzzVolume, settings.buzzPitch);
        state.buzzCooldownTicks = ThreadLocalRandom.current().nextInt(8, 15);
    }

    /**
     * x, z and y follow sines at frequencies 1, 1.4 and 2.1 of t = lifeTicks / 4, so the path is
     * not a flat circle. The per-bat phase keeps several bats out of step. For example, at
     * lifeTicks 8, t is 2 before the phase is added, and 0.11 of noise is added on top.
     */
    private Location buildOrbitTarget(Player player, MosquitoState state, double verticalScale) {
        Location eye = player.getEyeLocation();
        double t = state.lifeTicks / 4.0;
        double x = Math.cos(t + state.phase) * state.orbitRadius;
        double z = Math.sin((t * 1.4) + state.phase) * state.orbitRadius;
        double y = Math.sin((t * 2.1) + state.phase) * verticalScale;
        return eye.clone().add(x, y, z).add(randomVector(0.11));
    }

    /**
     * Each axis is uniform in [-m, m), so the offset lies in a cube and its length can reach m ×
     * √3.
     */
    private Vector randomVector(double magnitude) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return new Vector(
                random.nextDouble(-magnitude, magnitude),
                random.nextDouble(-magnitude, magnitude),
                random.nextDouble(-magnitude, magnitude)
        );
    }

    /**
     * Steps at most speed blocks toward the target without overshooting; at 0.3 blocks away with
     * speed 0.42 it lands exactly on the target. Under 0.001 it stops, which avoids normalizing a
     * near-zero vector.
     */
    private void moveTowards(Bat bat, Location target, double speed) {
        Location current = bat.getLocation();
        Vector delta = target.toVector().subtract(current.toVector());
        double length = delta.length();
        if (length < 0.001) {
            return;
        }

        Vector step = delta.normalize().multiply(Math.min(speed, length));
        // Teleporting is the only movement, since configureMosquitoEntity turns off AI and
        // gravity.
        bat.teleport(current.add(step));
    }

    /**
     * The consumer configures the bat before it is added to the world. The maps are filled only
     * after spawn returns, with a random phase in [0, 2π), an orbit radius in [0.6, 1.0) and a
     * first buzz delay of 6 to 13 ticks.
     */
    private void spawnMosquito(Player target, boolean malaria) {
        Location spawnLocation = pickSpawnLocation(target);
        Bat bat = target.getWorld().spawn(
                spawnLocation,
                Bat.class,
                entity -> configureMosquitoEntity(entity, malaria)
        );

        MosquitoState state = new MosquitoState(
                bat.getUniqueId(),
                target.getUniqueId(),
                malaria,
                ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0),
                ThreadLocalRandom.current().nextDouble(0.6, 1.0),
                ThreadLocalRandom.current().nextInt(6, 14)
        );

        mosquitoesByEntity.put(state.entityId, state);
        activeByPlayer.computeIfAbsent(target.getUniqueId(), unused -> ConcurrentHashMap.newKeySet()).add(state.entityId);
    }

    private void configureMosquitoEntity(Bat bat, boolean malaria) {
        // With AI and gravity off, the bat stays where the tick loop teleports it; silent means
        // only the manager's own sounds play.
        bat.setAI(false);
        bat.setAware(false);
        bat.setGravity(false);
        bat.setSilent(true);
        bat.setCollidable(false);
        // Not persistent, so the bat is not saved with its chunk, and onEntityRemoved can clean up
        // after it.
        bat.setPersistent(false);
        bat.setRemoveWhenFarAway(true);

        // The attribute may be absent, hence the null check; the default scale is 0.25.
        AttributeInstance scale = bat.getAttribute(Attribute.SCALE);
        if (scale != null) {
            scale.setBaseValue(settings.scale);
        }

        String entityName = malaria ? settings.malariaEntityName : settings.entityName;
        bat.customName(color(entityName));
        // The name is set for identification but hidden from view.
        bat.setCustomNameVisible(false);

        bat.getPersistentDataContainer().set(mosquitoKey, PersistentDataType.BYTE, (byte) 1);
        if (malaria) {
            bat.getPersistentDataContainer().set(malariaKey, PersistentDataType.BYTE, (byte) 1);
        }
    }

    /**
     * Makes up to 10 tries on a ring around the eye, with radius between min and max and a height
     * offset between -1.2 and 1.4, and takes the first airy point. Otherwise it tries 0.8 above
     * the eye, and as a last resort the top of the highest block in the player's column.
     */
    private Location pickSpawnLocation(Player player) {
        Location eye = player.getEyeLocation();
        World world = player.getWorld();

        for (int i = 0; i < 10; i++) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // nextDouble needs a non-empty range; equal bounds mean a fixed radius
            double radius = settings.spawnRadiusMax > settings.spawnRadiusMin
                    ? random.nextDouble(settings.spawnRadiusMin, settings.spawnRadiusMax)
                    : settings.spawnRadiusMin;
            double angle = random.nextDouble(0.0, Math.PI * 2.0);
            double yOffset = random.nextDouble(-1.2, 1.4);

            Location test = eye.clone().add(
                    Math.cos(angle) * radius,
                    yOffset,
                    Math.sin(angle) * radius
            );

            if (isAiry(test)) {
                return test;
            }
        }

        Location fallback = eye.clone().add(0.0, 0.8, 0.0);
        if (isAiry(fallback)) {
            return fallback;
        }

        // Adding 0.5, 1.0, 0.5 centers the location on top of the highest block.
        return world.getHighestBlockAt(player.getLocation()).getLocation().add(0.5, 1.0, 0.5);
    }

    /**
     * A point counts as airy when neither its block nor the block above it is solid.
     */
    private boolean isAiry(Location location) {
        Material base = location.getBlock().getType();
        Material above = location.clone().add(0.0, 1.0, 0.0).getBlock().getType();
        return !base.isSolid() && !above.isSolid();
    }

    /**
     * removeEntity is false when the entity is already gone. A second call for the same id finds
     * no state and returns early, so callers may repeat it freely.
     */
    private void unregisterMosquito(UUID entityId, boolean removeEntity) {
        MosquitoState state = mosquitoesByEntity.remove(entityId);
        if (state == null) {
            return;
        }

        Set<UUID> set = activeByPlayer.get(state.targetPlayerId);
        if (set != null) {
            set.remove(entityId);
            if (set.isEmpty()) {
                // The two-argument remove drops the set only if it is still this instance, so a
                // set just created by computeIfAbsent for a new spawn survives.
                activeByPlayer.remove(state.targetPlayerId, set);
            }
        }

        if (state.malaria && state.attached) {
            // Removed only if the entry still names this bat.
            attachedMalariaByPlayer.remove(state.targetPlayerId, entityId);
        }

        if (removeEntity) {
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) {
                entity.remove();
            }
        }
    }

    private int getActiveCount(UUID playerId) {
        Set<UUID> set = activeByPlayer.get(playerId);
        return set == null ? 0 : set.size();
    }

    /**
     * nextLong excludes its upper bound, hence the +1 to make the range inclusive: min 60 and max
     * 120 give a whole-second value from 60 to 120 s. Equal bounds give a fixed cooldown.
     */
    private long randomCooldownMillis(ThreadLocalRandom random) {
        if (settings.cooldownMaxSeconds <= settings.cooldownMinSeconds) {
            return settings.cooldownMinSeconds * 1000L;
        }
        return random.nextLong(settings.cooldownMinSeconds, settings.cooldownMaxSeconds + 1L) * 1000L;
    }

    private long randomAttachMillis() {
        // Settings.from does not order the two attach bounds, so a max below the min falls back to
        // the min.
        if (settings.attachSecondsMax <= settings.attachSecondsMin) {
            return settings.attachSecondsMin * 1000L;
        }
        return ThreadLocalRandom.current().nextLong(settings.attachSecondsMin, settings.attachSecondsMax + 1L) * 1000L;
    }

    /**
     * Rejects dead players, creative and spectator modes, any environment other than NORMAL, and
     * players with neither open sky nor canopy overhead.
     */
    private boolean isSpawnContextValid(Player player) {
        if (player.isDead()) {
            return false;
        }

        GameMode gameMode = player.getGameMode();
        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            return false;
        }

        World world = player.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return false;
        }

        return hasSkyOrCanopy(player.getLocation());
    }

    private boolean hasSkyOrCanopy(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return false;
        }

        int highestY = world.getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
        // If the feet are at block y 64, a top block at 65 or lower counts as open sky, while one
        // at 66 needs the canopy test to pass.
        boolean hasSky = highestY <= location.getBlockY() + 1;

        Material aboveHead = location.clone().add(0.0, 2.0, 0.0).getBlock().getType();
        // Leaves or a log two blocks above the feet count as cover, so standing under a tree still
        // allows spawns.
        boolean canopy = Tag.LEAVES.isTagged(aboveHead) || Tag.LOGS.isTagged(aboveHead);

        return hasSky || canopy;
    }

    /**
     * Only these two biomes enable the malaria roll.
     */
    private boolean isSwampBiome(Biome biome) {
        return biome == Biome.SWAMP || biome == Biome.MANGROVE_SWAMP;
    }

    /**
     * Plain copy of what computeSpawnDecisions needs, so that step reads no live server objects.
     */
    public record SpawnSnapshot(UUID playerId, boolean swampBiome, int activeCount) {}

    /**
     * One entry per player, and at most one per spawn check.
     */
    public record SpawnDecision(UUID playerId, boolean malaria) {}

    /**
     * Mutable per-bat state, changed by the tick handlers and read by the hit and click handlers.
     */
    private static final class MosquitoState {
        private final UUID entityId;
        private final UUID targetPlayerId;
        private final boolean malaria;
        private final double phase;
        private final double orbitRadius;

        private int lifeTicks = 0;
        /**
         * Only malaria bats become attached, and only in attachMalariaToPlayer.
         */
        private boolean attached = false;
        private long attachExpiresAtMillis = 0L;
        private int buzzCooldownTicks;

        private MosquitoState(
                UUID entityId,
                UUID targetPlayerId,
                boolean malaria,
                double phase,
                double orbitRadius,
                int buzzCooldownTicks
        ) {
            this.entityId = entityId;
            this.targetPlayerId = targetPlayerId;
            this.malaria = malaria;
            this.phase = phase;
            this.orbitRadius = orbitRadius;
            this.buzzCooldownTicks = buzzCooldownTicks;
        }
    }

    /**
     * Immutable snapshot of config values, each already clamped or defaulted in from, so the rest
     * of the class uses them without checks.
     */
    private static final class Settings {
        private final double spawnChance;
        private final long checkIntervalTicks;
        private final long cooldownMinSeconds;
        private final long cooldownMaxSeconds;
        private final int maxActivePerPlayer;
        private final double spawnRadiusMin;
        private final double spawnRadiusMax;
        /**
         * Stored squared so tick code can compare it with distanceSquared directly.
         */
        private final double biteDistanceSquared;
        private final double damage;
        private final double scale;
        private final double moveSpeed;
        /**
         * Stored in ticks: configured seconds × 20.
         */
        private final int maxLifetimeTicks;
        private final String entityName;
        private final String malariaEntityName;
        private final double swampMalariaChance;
        private final Sound buzzSound;
        private final float buzzVolume;
        private final float buzzPitch;
        private final Sound biteSound;
        private final Sound slapSound;
        private final Sound malariaFailSound;
        private final int attachSecondsMin;
        private final int attachSecondsMax;
        private final int poisonSeconds;
        private final int poisonLevel;
        private final int nauseaSeconds;
        private final double instantDamage;
        private final double attachDistanceSquared;
        private final boolean biteInActionbar;
        private final List<String> biteRpMessages;
        private final String malariaWarningMessage;
        private final String malariaHitMessage;
        private final String killedMessage;
        private final String slapMessage;

        private Settings(
                double spawnChance,
                long checkIntervalTicks,
                long cooldownMinSeconds,
                long cooldownMaxSeconds,
                int maxActivePerPlayer,
                double spawnRadiusMin,
                double spawnRadiusMax,
                double biteDistanceSquared,
                double damage,
                double scale,
                double moveSpeed,
                int maxLifetimeTicks,
                String entityName,
                String malariaEntityName,
                double swampMalariaChance,
                Sound buzzSound,
                float buzzVolume,
                float buzzPitch,
                Sound biteSound,
                Sound slapSound,
                Sound malariaFailSound,
                int attachSecondsMin,
                int attachSecondsMax,
                int poisonSeconds,
                int poisonLevel,
                int nauseaSeconds,
                double instantDamage,
                double attachDistanceSquared,
                boolean biteInActionbar,
                List<String> biteRpMessages,
                String malariaWarningMessage,
                String malariaHitMessage,
                String killedMessage,
                String slapMessage
        ) {
            this.spawnChance = spawnChance;
            this.checkIntervalTicks = checkIntervalTicks;
            this.cooldownMinSeconds = cooldownMinSeconds;
            this.cooldownMaxSeconds = cooldownMaxSeconds;
            this.maxActivePerPlayer = maxActivePerPlayer;
            this.spawnRadiusMin = spawnRadiusMin;
            this.spawnRadiusMax = spawnRadiusMax;
            this.biteDistanceSquared = biteDistanceSquared;
            this.damage = damage;
            this.scale = scale;
            this.moveSpeed = moveSpeed;
            this.maxLifetimeTicks = maxLifetimeTicks;
            this.entityName = entityName;
            this.malariaEntityName = malariaEntityName;
            this.swampMalariaChance = swampMalariaChance;
            this.buzzSound = buzzSound;
            this.buzzVolume = buzzVolume;
            this.buzzPitch = buzzPitch;
            this.biteSound = biteSound;
            this.slapSound = slapSound;
            this.malariaFailSound = malariaFailSound;
            this.attachSecondsMin = attachSecondsMin;
            this.attachSecondsMax = attachSecondsMax;
            this.poisonSeconds = poisonSeconds;
            this.poisonLevel = poisonLevel;
            this.nauseaSeconds = nauseaSeconds;
            this.instantDamage = instantDamage;
            this.attachDistanceSquared = attachDistanceSquared;
            this.biteInActionbar = biteInActionbar;
            this.biteRpMessages = biteRpMessages;
            this.malariaWarningMessage = malariaWarningMessage;
            this.malariaHitMessage = malariaHitMessage;
            this.killedMessage = killedMessage;
            this.slapMessage = slapMessage;
        }

        /**
         * mosquito.cooldown acts as the default for the minimum. If only that key is set to 200,
         * min and max both become 200 and the cooldown is fixed. The radius max is raised to the
         * min, so a max of 3 with a min of 5 becomes 5.
         */
        private static Settings from(FileConfiguration config, Logger logger) {
            long fallbackCooldown = Math.max(1L, config.getLong("mosquito.cooldown", 60L));
            long cooldownMin = Math.max(1L, config.getLong("mosquito.cooldown-min-seconds", fallbackCooldown));
            long cooldownMax = Math.max(cooldownMin, config.getLong("mosquito.cooldown-max-seconds", Math.max(cooldownMin, 120L)));

            double radiusMin = Math.max(0.5, config.getDouble("mosquito.spawn-radius-min", 5.0));
            double radiusMax = Math.max(radiusMin, config.getDouble("mosquito.spawn-radius-max", 10.0));

            List<String> biteRp = config.getStringList("messages.bite-rp");
            // An empty or missing list is replaced with built-in lines, so sendRandomBiteMessage
            // normally has something to pick.
            if (biteRp.isEmpty()) {
                biteRp = List.of(
                        "&7Ай! Комар укусил!",
                        "&8*чешется*",
                        "&7Жж-ж-ж... &fХЛОП!"
                );
            }

            return new Settings(
                    clamp(config.getDouble("mosquito.spawn-chance", 0.05), 0.0, 1.0),
                    Math.max(20L, config.getLong("mosquito.check-interval", 100L)),
                    cooldownMin,
                    cooldownMax,
                    Math.max(1, config.getInt("mosquito.max-active-per-player", 2)),
                    radiusMin,
                    radiusMax,
                    sqr(Math.max(0.1, config.getDouble("mosquito.bite-distance", 0.5))),
                    Math.max(0.0, config.getDouble("mosquito.damage", 1.0)),
                    clamp(config.getDouble("mosquito.scale", 0.25), 0.05, 1.0),
                    clamp(config.getDouble("mosquito.move-speed", 0.42), 0.05, 1.2),
                    Math.max(5, config.getInt("mosquito.max-lifetime-seconds", 20)) * 20,
                    config.getString("mosquito.entity-name", "mosquito_entity"),
                    config.getString("mosquito.malaria-entity-name", "malaria_mosquito_entity"),
                    clamp(config.getDouble("mosquito.swamp-malaria-chance", 0.20), 0.0, 1.0),
                    parseSound(config.getString("mosquito.sounds.buzz", "ENTITY_BEE_LOOP"), Sound.ENTITY_BEE_LOOP, logger),
                    (float) clamp(config.getDouble("mosquito.sounds.buzz-volume", 0.18), 0.0, 3.0),
                    (float) clamp(config.getDouble("mosquito.sounds.buzz-pitch", 1.9), 0.5, 2.0),
                    parseSound(config.getString("mosquito.sounds.bite", "ENTITY_BEE_STING"), Sound.ENTITY_BEE_STING, logger),
                    parseSound(config.getString("mosquito.sounds.slap", "ENTITY_PLAYER_ATTACK_SWEEP"), Sound.ENTITY_PLAYER_ATTACK_SWEEP, logger),
                    parseSound(config.getString("mosquito.sounds.malaria-fail", "ENTITY_ZOMBIE_INFECT"), Sound.ENTITY_ZOMBIE_INFECT, logger),
                    Math.max(1, config.getInt("mosquito.malaria.attach-seconds-min", 3)),
                    Math.max(1, config.getInt("mosquito.malaria.attach-seconds-max", 5)),
                    Math.max(1, config.getInt("mosquito.malaria.poison-seconds", 10)),
                    Math.max(1, config.getInt("mosquito.malaria.poison-level", 2)),
                    Math.max(1, config.getInt("mosquito.malaria.nausea-seconds", 5)),
                    Math.max(0.0, config.getDouble("mosquito.malaria.instant-damage", 2.0)),
                    sqr(Math.max(0.2, config.getDouble("mosquito.malaria.attach-distance", 0.55))),
                    config.getBoolean("messages.bite-in-actionbar", true),
                    List.copyOf(biteRp),
                    config.getString("messages.malaria-warning", "&c&l⚠ НА ВАС СЕЛ МАЛЯРИЙНЫЙ КОМАР! УБЕЙТЕ ЕГО ЛКМ!"),
                    config.getString("messages.malaria-hit", "&cВам стало плохо... Кажется, он занес инфекцию!"),
                    config.getString("messages.killed", "&a*Фух, прихлопнул гадину...*"),
                    config.getString("messages.slap", "&fХЛОП!")
            );
        }

        /**
         * Tries the value as written, lowercase, dotted and namespaced forms. For example,
         * ENTITY_BEE_LOOP becomes entity_bee_loop and then entity.bee.loop before lookup. A blank
         * value returns the fallback silently, and an unmatched one logs a warning first.
         */
        private static Sound parseSound(String raw, Sound fallback, Logger logger) {
            if (raw == null || raw.isBlank()) {
                return fallback;
            }

            String value = raw.trim();
            String lower = value.toLowerCase(Locale.ROOT);
            List<String> candidates = List.of(
                    value,
                    lower,
                    lower.replace('_', '.'),
                    "minecraft:" + lower,
                    "minecraft:" + lower.replace('_', '.')
            );

            for (String candidate : candidates) {
                Sound resolved = Registry.SOUNDS.match(candidate);
                if (resolved != null) {
                    return resolved;
                }
            }

            NamespacedKey fallbackKey = Registry.SOUNDS.getKey(fallback);
            String fallbackText = fallbackKey == null ? "unknown" : fallbackKey.toString();
            logger.warning("Unknown sound in config: " + raw + ". Fallback = " + fallbackText);
            return fallback;
        }

        /**
         * Limits value to [min, max]; for example, a spawn-chance of 1.5 becomes 1.0.
         */
        private static double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }

        private static double sqr(double value) {
            return value * value;
        }
    }
}
