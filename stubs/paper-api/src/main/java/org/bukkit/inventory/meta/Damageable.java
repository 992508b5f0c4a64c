/*
 * Stand-in of Bukkit's item Damageable: the damage (used-up durability) of an item.
 */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}
