/* Stand-in for the Paper server's entities, not the real ones: see the README. */
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

/**
 * An entity with a number for the console, keeping whatever the plug-in sets on it. Bats, arrows
 * and players are its subclasses.
 */
public class StandInEntity implements LivingEntity {
    final StandInServer server;
    final int number;
    private final String type;
    private final UUID id = UUID.randomUUID();
    private final Map<NamespacedKey, Object> data = new LinkedHashMap<>();
    private Location location;
    private double health;
    private boolean removed;
    private boolean ai = true;
    boolean aware = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway;
    private boolean gravity = true;
    private boolean silent;
    boolean persistent = true;
    private double scale = 1.0;
    private Component customName;

    StandInEntity(StandInServer server, String type, Location location, double health) {
        this.server = server;
        this.number = server.nextNumber();
        this.type = type;
        this.location = location;
        this.health = health;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location target) {
        // Always succeeds and calls no event here; the server can refuse a teleport, and for a
        // player it calls a teleport event.
        location = target.clone();
        return true;
    }

    @Override
    public boolean isValid() {
        return !removed && !isDead();
    }

    @Override
    public boolean isDead() {
        return health <= 0;
    }

    boolean isRemoved() {
        return removed;
    }

    @Override
    public void remove() {
        removed = true;
        server.entities.remove(id);
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void customName(Component name) {
        customName = name;
    }

    /**
     * The argument is dropped here, where the server keeps the name tag's visibility.
     */
    @Override
    public void setCustomNameVisible(boolean visible) {
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            @Override
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> dataType, C value) {
                data.put(key, value);
            }
        };
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    /** Every living entity here has the scale attribute and no other. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Whatever attribute is asked for, the instance returned writes the scale; the server
        // gives null for an attribute the entity lacks.
        return value -> scale = value;
    }

    @Override
    public Location getEyeLocation() {
        // Every type here gets a player's standing eye height; the server uses each type's own.
        return getLocation().add(0.0, 1.62, 0.0);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // The effect is only printed, not kept on the entity.
        show("effect " + effect.type().name().toLowerCase(Locale.ROOT) + " " + effect.duration() / 20 + "s amplifier " + effect.amplifier());
        return true;
    }

    /** At no health the entity dies; what is not a player is then removed from the world. */
    @Override
    public void damage(double amount, Entity source) {
        if (isDead()) {
            return;
        }
        // No damage event is called and nothing like armour lessens the amount here, unlike on the
        // server.
        double dealt = Math.min(amount, health);
        health -= dealt;
        show(String.format(Locale.ROOT, "damage %.1f, health %.1f", dealt, health));
        if (isDead()) {
            server.callEvent(new EntityDeathEvent(this));
            if (!(this instanceof Player)) {
                remove();
            }
        }
    }

    void show(String text) {
        server.out.println(label() + " " + text);
    }

    String label() {
        return "#" + number + " " + type;
    }

    String describe() {
        Location at = location;
        return String.format(Locale.ROOT, "#%d %s %s %.2f %.2f %.2f name=%s ai=%b aware=%b gravity=%b silent=%b collidable=%b"
                        + " persistent=%b despawns=%b scale=%.2f keys=%s",
                number, type, at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                customName == null ? "-" : StandInServer.text(customName), ai, aware, gravity, silent, collidable,
                persistent, removeWhenFarAway, scale, data.keySet());
    }

    static final class StandInBat extends StandInEntity implements Bat {
        StandInBat(StandInServer server, Location location) {
            super(server, "BAT", location, 6.0);
        }

        @Override
        public void setAware(boolean aware) {
            this.aware = aware;
        }
    }

    /** An arrow in flight only, never added to the world; a null shooter is one no player shot. */
    static final class StandInArrow extends StandInEntity implements Projectile {
        private final ProjectileSource shooter;

        StandInArrow(StandInServer server, Player shooter, Location location) {
            super(server, "ARROW", location, 1.0);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }
}
