/*
 * Stand-in of Bukkit's PlayerDeathEvent for the stand-in server: a player died; the drops list
 * holds the items the player will drop. Delivered through EntityDeathEvent's HandlerList.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) {
        super(player, drops, droppedExp);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }
}
