/*
 * Stand-in of Bukkit's EntityDamageByEntityEvent for the stand-in server: an entity is damaged by
 * another entity (a mob, a player, a projectile...). Delivered through EntityDamageEvent's
 * HandlerList.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
