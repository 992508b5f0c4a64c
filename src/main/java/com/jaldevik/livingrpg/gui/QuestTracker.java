/*
 * Keeps, per player, the one quest they are tracking and shows it while it stays active. track
 * hands out a tracking compass (tagged in its persistent data so it can be recognised later) and
 * points the player's compass target at the quest destination. A newly accepted quest is followed
 * automatically in the top bar when nothing else is tracked. A repeating task refreshes the
 * compass target, a boss bar with progress and a distance hint, and, while the compass is in the
 * main hand, an action bar; it ends tracking once the quest is no longer active. Dropping the
 * compass ends tracking, dying keeps it out of the drops, and quitting forgets the player.
 */
package com.jaldevik.livingrpg.gui;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.util.Perf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracking state lives only in memory; nothing is stored across restarts. The command and the
 * journal share one instance, so both see the same tracked quest.
 */
public final class QuestTracker implements Listener {
    /**
     * One update per second is enough for a walking player and keeps the cost per tracked player
     * to one target lookup and one progress count.
     */
    private static final long UPDATE_PERIOD_TICKS = 20L;

    /**
     * compass is false for a quest followed only in the top bar. previousCompassTarget is the
     * player's compass target before tracking started, restored when the compass goes away; it
     * is null in top-bar mode. title has its colour codes stripped, as placeholders want it.
     */
    private record Tracked(UUID questId, String title, boolean compass, Location previousCompassTarget) {}

    private final LivingRPGPlugin plugin;
    private final QuestManager questManager;
    private final LanguageService languageService;
    private final QuestText text;
    /**
     * Holds the quest id as a string in the compass's persistent data; its presence is what marks
     * an item as a tracking compass.
     */
    private final NamespacedKey compassKey;
    /**
     * Concurrent because trackedTitle is read by PlaceholderAPI requests that may arrive off the
     * main thread. Every write happens on the main thread.
     */
    private final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();
    /**
     * Touched only on the main thread. A player has a bar exactly while they track something.
     */
    private final Map<UUID, BossBar> bars = new HashMap<>();
    private BukkitTask task;

    public QuestTracker(LivingRPGPlugin plugin, QuestManager questManager, LanguageService languageService) {
        this.plugin = plugin;
        this.questManager = questManager;
        this.languageService = languageService;
        this.text = new QuestText(languageService);
        this.compassKey = new NamespacedKey(plugin, "quest_compass");
    }

    /**
     * A repeated start replaces the old timer instead of adding a second one. The accept hook is
     * the quest manager's single listener slot.
     */
    public void start() {
        if (task != null) task.cancel();
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("quest_tracker", this::tick),
                UPDATE_PERIOD_TICKS, UPDATE_PERIOD_TICKS);
        questManager.onQuestAccepted(this::follow);
    }

    /**
     * Runs on plugin disable: compasses are taken back and compass targets restored for online
     * players, and every bar is hidden.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        questManager.onQuestAccepted(null);
        for (UUID playerId : List.copyOf(tracked.keySet())) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) end(player);
        }
        bars.values().forEach(BossBar::removeAll);
        bars.clear();
        tracked.clear();
    }

    /**
     * Tells the player the outcome itself. A quest without any location is refused. Re-tracking,
     * of the same quest or another, replaces the old compass with a fresh one; the room check
     * therefore also accepts a main-inventory slot that holds an old tracking compass.
     */
    public void track(Player player, QuestData quest) {
        String language = languageService.language(player);
        String title = plainTitle(player, quest);
        if (questManager.questTarget(player, quest).isEmpty()) {
            text.send(player, language, "journal_track_no_target", "quest", title);
            return;
        }
        if (!hasRoomForCompass(player)) {
            text.send(player, language, "journal_track_inventory_full");
            return;
        }
        removeCompasses(player);
        player.getInventory().addItem(compass(language, quest, title));
        // The target saved before the first compass is kept across re-tracking, so ending the
        // tracking always restores what the player had before any of it.
        Tracked previous = tracked.get(player.getUniqueId());
        Location previousTarget = previous != null && previous.compass()
                ? previous.previousCompassTarget() : player.getCompassTarget();
        tracked.put(player.getUniqueId(), new Tracked(quest.id(), title, true, previousTarget));
        text.send(player, language, "journal_track_started", "quest", title);
        update(player, quest);
    }

    /**
     * Silent; the caller words the result. Returns true when something was tracked.
     */
    public boolean untrack(Player player) {
        return end(player);
    }

    public void untrackIfTracking(Player player, UUID questId) {
        if (isTracking(player, questId)) end(player);
    }

    public boolean isTracking(Player player, UUID questId) {
        Tracked current = tracked.get(player.getUniqueId());
        return current != null && current.questId().equals(questId);
    }

    /**
     * Safe on any thread; the title has no colour codes.
     */
    public Optional<String> trackedTitle(UUID playerId) {
        return Optional.ofNullable(tracked.get(playerId)).map(Tracked::title);
    }

    /**
     * Accept hook: a newly accepted quest is shown in the top bar, but only when the player is not
     * tracking anything, so a quest chosen on purpose is never replaced.
     */
    private void follow(Player player, QuestData quest) {
        if (player == null || quest == null || tracked.containsKey(player.getUniqueId())) return;
        String title = plainTitle(player, quest);
        tracked.put(player.getUniqueId(), new Tracked(quest.id(), title, false, null));
        update(player, quest);
        text.send(player, languageService.language(player), "quest_bossbar_following", "quest", title);
    }

    /**
     * Players who left without a quit event are forgotten. A quest that is no longer active, for
     * example completed, abandoned or removed by an admin, ends tracking with a message.
     */
    private void tick() {
        for (Map.Entry<UUID, Tracked> entry : tracked.entrySet()) {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                tracked.remove(entry.getKey());
                removeBar(entry.getKey());
                continue;
            }
            QuestData quest = activeQuest(player, entry.getValue().questId());
            if (quest == null) {
                end(player);
                text.send(player, languageService.language(player), "journal_track_finished",
                        "quest", entry.getValue().title());
                continue;
            }
            update(player, quest);
        }
    }

    /**
     * The compass target is only moved while the target is in the player's world; a compass
     * cannot point into another dimension. The hint in the bars says which dimension instead.
     */
    private void update(Player player, QuestData quest) {
        Tracked current = tracked.get(player.getUniqueId());
        if (current == null) return;
        String language = languageService.language(player);
        String title = plainTitle(player, quest);
        if (!title.equals(current.title())) {
            current = new Tracked(current.questId(), title, current.compass(), current.previousCompassTarget());
            tracked.put(player.getUniqueId(), current);
        }
        Optional<Location> target = questManager.questTarget(player, quest);
        String hint = text.distanceHint(language, player, target);
        if (current.compass() && target.isPresent() && sameWorld(player, target.get())) {
            player.setCompassTarget(target.get());
        }

        BossBar bar = bars.get(player.getUniqueId());
        if (bar == null) {
            bar = plugin.getServer().createBossBar("", BarColor.YELLOW, BarStyle.SOLID);
            bar.addPlayer(player);
            bars.put(player.getUniqueId(), bar);
        }
        bar.setTitle(text.message(language, "quest_bossbar_title", "quest", title,
                "progress", questManager.questProgressText(player, quest), "hint", hint));
        bar.setProgress(questManager.questProgressFraction(player, quest));

        // The action bar is the compass reading, so it shows only while the compass is held.
        if (current.compass() && isTrackingCompass(player.getInventory().getItem(EquipmentSlot.HAND))) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                    text.message(language, "journal_actionbar", "quest", title, "hint", hint)));
        }
    }

    /**
     * Removes every trace of tracking: state, bar, compasses, and the compass target the player had
     * before. Returns false when nothing was tracked.
     */
    private boolean end(Player player) {
        Tracked previous = tracked.remove(player.getUniqueId());
        removeBar(player.getUniqueId());
        if (previous == null) return false;
        removeCompasses(player);
        if (previous.previousCompassTarget() != null) player.setCompassTarget(previous.previousCompassTarget());
        return true;
    }

    private void removeBar(UUID playerId) {
        BossBar bar = bars.remove(playerId);
        if (bar != null) bar.removeAll();
    }

    /**
     * The dropped compass disappears instead of lying on the ground, and tracking ends. A stale
     * compass dropped while nothing is tracked vanishes without a message.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Item drop = event.getItemDrop();
        if (!isTrackingCompass(drop.getItemStack())) return;
        drop.remove();
        Player player = event.getPlayer();
        if (end(player)) text.send(player, languageService.language(player), "journal_track_dropped");
    }

    /**
     * The compass never drops on death. If it was taken out of the drops, the player no longer has
     * it, so tracking falls back to the top bar and the old compass target comes back. With
     * keepInventory the drops hold nothing and the compass stays in use.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!event.getDrops().removeIf(this::isTrackingCompass)) return;
        Player player = event.getEntity();
        Tracked current = tracked.get(player.getUniqueId());
        if (current == null || !current.compass()) return;
        if (current.previousCompassTarget() != null) player.setCompassTarget(current.previousCompassTarget());
        tracked.put(player.getUniqueId(), new Tracked(current.questId(), current.title(), false, null));
    }

    /**
     * The compass is taken back before the player's inventory is saved, so no stale tracking
     * compass survives a rejoin.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        end(event.getPlayer());
    }

    private QuestData activeQuest(Player player, UUID questId) {
        for (QuestData quest : questManager.activeQuests(player)) {
            if (quest.id().equals(questId)) return quest;
        }
        return null;
    }

    private String plainTitle(Player player, QuestData quest) {
        String stripped = ChatColor.stripColor(questManager.questTitle(player, quest));
        return stripped == null ? "" : stripped;
    }

    private static boolean sameWorld(Player player, Location target) {
        return target.getWorld() != null && player.getWorld() != null
                && target.getWorld().getName().equals(player.getWorld().getName());
    }

    private ItemStack compass(String language, QuestData quest, String title) {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(text.message(language, "journal_compass_name", "quest", title));
            meta.setLore(List.of(text.message(language, "journal_compass_lore_1"),
                    text.message(language, "journal_compass_lore_2")));
            meta.getPersistentDataContainer().set(compassKey, PersistentDataType.STRING, quest.id().toString());
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean isTrackingCompass(ItemStack item) {
        if (item == null || item.getType() != Material.COMPASS) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(compassKey, PersistentDataType.STRING);
    }

    /**
     * Only the 36 main slots count; an old compass in the off hand frees no room for the new one.
     */
    private boolean hasRoomForCompass(Player player) {
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir() || isTrackingCompass(item)) return true;
        }
        return false;
    }

    /**
     * Covers main slots, armour and off hand. The contents are written back only if a compass was
     * found.
     */
    private void removeCompasses(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        boolean changed = false;
        for (int i = 0; i < contents.length; i++) {
            if (isTrackingCompass(contents[i])) {
                contents[i] = null;
                changed = true;
            }
        }
        if (changed) inventory.setContents(contents);
    }
}
