/*
 * Stops items that QuestManager.isQuestItem reports as quest items from being used up by furnaces,
 * brewing stands, composters, crafters, piglin bartering and mobs picking them up or being handed
 * them. It does this by cancelling the matching server events or denying the interaction. register
 * is the only way to build the listener. It registers the main handlers, then a listener for
 * Paper's compost events inside a try block, then a crafter handler found by reflection. Either of
 * those two is skipped on servers that lack its event class. Most handlers run at HIGH priority
 * and skip events that are already cancelled.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.quest.QuestManager;

import io.papermc.paper.event.block.CompostItemEvent;
import io.papermc.paper.event.entity.EntityCompostItemEvent;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PiglinBarterEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Keeps quest items from being consumed by furnaces, brewing stands, composters, crafters,
 * bartering piglins, allays and other mobs picking them up.
 */
public final class QuestItemGuardListener implements Listener {
    private final QuestManager questManager;

    private QuestItemGuardListener(QuestManager questManager) {
        this.questManager = questManager;
    }

    public static void register(Plugin plugin, QuestManager questManager) {
        QuestItemGuardListener listener = new QuestItemGuardListener(questManager);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        // If Paper's compost event classes cannot be loaded, registering throws a LinkageError or
        // RuntimeException. That is swallowed, and the other guards still register.
        try {
            plugin.getServer().getPluginManager().registerEvents(
                    new PaperCompost(questManager), plugin);
        } catch (LinkageError | RuntimeException ignored) {
            // Paper compost events unavailable; the composter click handler still applies.
        }
        registerCrafter(plugin, listener);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCook(BlockCookEvent event) {
        // getSource is the item being smelted, so a quest item is left in the input slot.
        if (questManager.isQuestItem(event.getSource())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFurnaceFuel(FurnaceBurnEvent event) {
        if (questManager.isQuestItem(event.getFuel())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        if (questManager.isQuestItem(event.getContents().getIngredient())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrewingFuel(BrewingStandFuelEvent event) {
        if (questManager.isQuestItem(event.getFuel())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobPickup(EntityPickupItemEvent event) {
        // Players are exempt, so they can still pick up their own quest items; only other entities
        // are blocked.
        if (event.getEntity() instanceof Player) return;
        if (questManager.isQuestItem(event.getItem().getItemStack())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBarter(PiglinBarterEvent event) {
        if (questManager.isQuestItem(event.getInput())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGiveToMob(PlayerInteractEntityEvent event) {
        // Piglins and allays take the held item when right-clicked.
        if (!(event.getRightClicked() instanceof Piglin)
                && !(event.getRightClicked() instanceof Allay)) return;
        // Reads the hand the event names, main or off hand, because that is the item the mob would
        // take.
        ItemStack hand = event.getPlayer().getInventory().getItem(event.getHand());
        if (questManager.isQuestItem(hand)) event.setCancelled(true);
    }

    /**
     * Has no ignoreCancelled, so it also runs for interact events already marked cancelled, and it
     * always makes sure the composter is not used.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onComposterClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.COMPOSTER) return;
        if (!questManager.isQuestItem(event.getItem())) return;
        // Both results are set to DENY instead of cancelling, which blocks both the composter's
        // block action and any use of the held item.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
    }

    /** Registers the crafter guard only on servers that have CrafterCraftEvent. */
    private static void registerCrafter(Plugin plugin, QuestItemGuardListener listener) {
        // Looked up by name so this class still loads and registers on servers without
        // CrafterCraftEvent; any failure to find or cast it just skips the crafter guard.
        Class<? extends Event> crafterClass;
        try {
            crafterClass = Class.forName("org.bukkit.event.block.CrafterCraftEvent")
                    .asSubclass(Event.class);
        } catch (ClassNotFoundException | ClassCastException | LinkageError ignored) {
            return;
        }
        // The final true asks the plugin manager to ignore cancelled events, and the executor also
        // checks isCancelled itself. Every slot of the crafter's inventory is scanned, so one
        // quest item anywhere in it cancels the whole craft.
        plugin.getServer().getPluginManager().registerEvent(
                crafterClass, listener, EventPriority.HIGH,
                (ignored, event) -> {
                    if (!(event instanceof BlockEvent blockEvent)
                            || !(event instanceof Cancellable cancellable)
                            || cancellable.isCancelled()) return;
                    // The false argument asks for the live block state instead of a snapshot, so
                    // the inventory read is the crafter's current contents.
                    var state = blockEvent.getBlock().getState(false);
                    if (!(state instanceof InventoryHolder holder)) return;
                    for (ItemStack item : holder.getInventory().getContents()) {
                        if (listener.questManager.isQuestItem(item)) {
                            cancellable.setCancelled(true);
                            return;
                        }
                    }
                },
                plugin, true);
    }

    /**
     * Paper composting: entity composting of a quest item is cancelled, other composting
     * no longer raises the composter level.
     */
    private static final class PaperCompost implements Listener {
        private final QuestManager questManager;

        private PaperCompost(QuestManager questManager) {
            this.questManager = questManager;
        }

        @EventHandler(priority = EventPriority.HIGH)
        public void onCompost(CompostItemEvent event) {
            if (!questManager.isQuestItem(event.getItem())) return;
            // Composting by an entity can be cancelled outright. Any other compost event keeps
            // going but does not raise the composter's fill level.
            if (event instanceof EntityCompostItemEvent) {
                ((EntityCompostItemEvent) event).setCancelled(true);
                return;
            }
            event.setWillRaiseLevel(false);
        }
    }
}
