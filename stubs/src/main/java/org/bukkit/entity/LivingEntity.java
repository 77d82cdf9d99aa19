/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    Location getEyeLocation();

    void setAI(boolean ai);

    void setCollidable(boolean collidable);

    void setRemoveWhenFarAway(boolean remove);

    AttributeInstance getAttribute(Attribute attribute);

    void damage(double amount, Entity source);

    boolean addPotionEffect(PotionEffect effect);
}
