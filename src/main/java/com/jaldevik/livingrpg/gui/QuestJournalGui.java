/*
 * Builds the player's quest journal, a paged chest of their active quests, and turns clicks in it
 * into tracking and abandoning. Each quest item shows its number, description, giver, progress,
 * target hint and reward. A left click tracks the quest with a compass through the shared
 * QuestTracker, and a right click opens a yes/no screen that abandons it through QuestManager. The
 * bottom row holds previous page, an info item, stop tracking, close and next page. Inventories
 * are recognised by their JournalHolder; every item movement in them is cancelled and the action
 * runs on the next server tick.
 */
package com.jaldevik.livingrpg.gui;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Owns only presentation and click routing; tracking state belongs to the tracker and quest state
 * to the quest manager.
 */
public final class QuestJournalGui implements Listener {
    /**
     * Quests fill up to five rows (slots 0–44); the row below the last quest row holds navigation.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * Positions within the bottom row, counted from its first slot.
     */
    private static final int PREV_OFFSET = 0;
    private static final int INFO_OFFSET = 2;
    private static final int UNTRACK_OFFSET = 4;
    private static final int CLOSE_OFFSET = 6;
    private static final int NEXT_OFFSET = 8;
    /**
     * Slots of the 27-slot abandon confirmation: yes, the quest itself, and no.
     */
    private static final int CONFIRM_YES = 11;
    private static final int CONFIRM_QUEST = 13;
    private static final int CONFIRM_NO = 15;
    /**
     * Descriptions are wrapped to lines of about this many characters so the tooltip stays narrow.
     */
    private static final int DESCRIPTION_WIDTH = 40;

    private enum Menu { JOURNAL, CONFIRM }

    /**
     * Attached to every inventory this class creates; the instanceof check on it is how clicks and
     * drags are recognised as the journal's. Per-view state lives here, so each open screen keeps
     * its own page, quests and confirmation target.
     */
    private static final class JournalHolder implements InventoryHolder {
        private final Menu menu;
        private final int page;
        /**
         * Id of the quest awaiting abandon confirmation; non-null only for CONFIRM holders.
         */
        private final UUID targetQuest;
        /**
         * Filled by open: maps each quest slot to the quest shown there, so a click resolves to
         * the quest the player actually saw.
         */
        private final Map<Integer, UUID> slotQuests = new HashMap<>();
        /**
         * Assigned by create right after createInventory, because the holder has to exist before
         * the inventory that refers to it.
         */
        private Inventory inventory;

        private JournalHolder(Menu menu, int page, UUID targetQuest) {
            this.menu = menu; this.page = page; this.targetQuest = targetQuest;
        }

        @Override public Inventory getInventory() { return inventory; }
    }

    private final LivingRPGPlugin plugin;
    private final QuestManager questManager;
    private final NpcManager npcManager;
    private final LanguageService languageService;
    private final QuestTracker tracker;
    private final QuestText text;

    public QuestJournalGui(LivingRPGPlugin plugin, QuestManager questManager, NpcManager npcManager,
                           LanguageService languageService, QuestTracker tracker) {
        this.plugin = plugin;
        this.questManager = questManager;
        this.npcManager = npcManager;
        this.languageService = languageService;
        this.tracker = tracker;
        this.text = new QuestText(languageService);
    }

    public QuestTracker tracker() {
        return tracker;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * The chest is only as tall as this page needs: one row per nine quests (at least one row)
     * plus the navigation row. The page is clamped, so arrows from a stale screen stay in range.
     */
    private void open(Player player, int requestedPage) {
        String language = languageService.language(player);
        List<QuestData> quests = questManager.activeQuests(player);
        // Ceiling division with a floor of one page, so an empty journal still shows page 1 of 1.
        int pages = Math.max(1, (quests.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        int start = page * PAGE_SIZE;
        List<QuestData> shown = quests.subList(start, Math.min(quests.size(), start + PAGE_SIZE));
        int rows = Math.max(1, (shown.size() + 8) / 9);
        int size = rows * 9 + 9;

        JournalHolder holder = new JournalHolder(Menu.JOURNAL, page, null);
        Inventory inventory = pages > 1
                ? create(player, holder, size, text.message(language, "journal_title_paged", "page", page + 1, "pages", pages))
                : create(player, holder, size, text.message(language, "journal_title"));

        if (shown.isEmpty()) {
            inventory.setItem(4, AdminGui.build(Material.PAPER, text.message(language, "journal_empty_name"),
                    List.of(text.message(language, "journal_empty_lore"))));
        }
        for (int i = 0; i < shown.size(); i++) {
            QuestData quest = shown.get(i);
            holder.slotQuests.put(i, quest.id());
            // The number counts across pages, the same numbering /lrpg quest list and track use.
            inventory.setItem(i, questItem(player, language, quest,
                    text.message(language, "journal_quest_name_numbered", "number", start + i + 1,
                            "quest", questManager.questTitle(player, quest)), true));
        }

        int base = size - 9;
        String tracked = tracker.trackedTitle(player.getUniqueId()).orElse(null);
        if (page > 0) {
            inventory.setItem(base + PREV_OFFSET, AdminGui.build(Material.ARROW, text.message(language, "journal_prev"), List.of()));
        }
        inventory.setItem(base + INFO_OFFSET, AdminGui.build(Material.BOOK, text.message(language, "journal_info_name"), List.of(
                text.message(language, "journal_info_count", "count", quests.size()),
                text.message(language, "journal_info_tracked", "quest",
                        tracked == null ? text.message(language, "journal_none") : tracked),
                text.message(language, "journal_info_hint"))));
        // Stop tracking is offered only while something is tracked.
        if (tracked != null) {
            inventory.setItem(base + UNTRACK_OFFSET, AdminGui.build(Material.GRAY_DYE,
                    text.message(language, "journal_untrack_name"), List.of(text.message(language, "journal_untrack_lore"))));
        }
        inventory.setItem(base + CLOSE_OFFSET, AdminGui.build(Material.BARRIER, text.message(language, "journal_close"),
                List.of()));
        if (page < pages - 1) {
            inventory.setItem(base + NEXT_OFFSET, AdminGui.build(Material.ARROW, text.message(language, "journal_next"), List.of()));
        }
        player.openInventory(inventory);
    }

    /**
     * Only the quest id and the page are kept; confirm looks the quest up again.
     */
    private void openConfirm(Player player, QuestData quest, int page) {
        String language = languageService.language(player);
        Inventory inventory = create(player, new JournalHolder(Menu.CONFIRM, page, quest.id()), 27,
                text.message(language, "journal_confirm_title"));
        inventory.setItem(CONFIRM_YES, AdminGui.build(Material.LIME_CONCRETE, text.message(language, "journal_confirm_yes"),
                List.of(text.message(language, "journal_confirm_yes_lore"))));
        inventory.setItem(CONFIRM_QUEST, questItem(player, language, quest,
                text.message(language, "journal_quest_name", "quest", questManager.questTitle(player, quest)), false));
        inventory.setItem(CONFIRM_NO, AdminGui.build(Material.BARRIER, text.message(language, "journal_confirm_no"), List.of()));
        player.openInventory(inventory);
    }

    private Inventory create(Player player, JournalHolder holder, int size, String title) {
        Inventory inventory = player.getServer().createInventory(holder, size, title);
        holder.inventory = inventory;
        return inventory;
    }

    /**
     * Lore: description, giver, progress, target hint, reward, then the tracked marker and the
     * click hints when clickHints is set. With hidden rewards only the tier and the relationship
     * gain are shown, as in the quest offer.
     */
    private ItemStack questItem(Player player, String language, QuestData quest, String name, boolean clickHints) {
        List<String> lore = new ArrayList<>();
        if (quest.description() != null && !quest.description().isBlank()) {
            for (String line : wrap(quest.description())) lore.add(text.message(language, "journal_lore_description", "text", line));
        }
        String giver = npcManager.find(quest.npcId()).map(NpcData::name)
                .orElse(text.message(language, "journal_unknown_npc"));
        lore.add(text.message(language, "journal_lore_giver", "npc", giver));
        lore.add(text.message(language, "journal_lore_progress", "progress", questManager.questProgressText(player, quest)));
        lore.add(text.message(language, "journal_lore_target", "hint",
                text.distanceHint(language, player, questManager.questTarget(player, quest))));
        if (questManager.hidesRewards()) {
            lore.add(text.message(language, "quest_reward_hidden",
                    "tier", text.message(language, questManager.rewardTierKey(quest)),
                    "relationship", quest.rewardRelationship()));
        } else if (quest.rewardMaterial() != null && quest.rewardAmount() > 0) {
            lore.add(text.message(language, "journal_lore_reward", "amount", quest.rewardAmount(),
                    "item", languageService.materialName(quest.rewardMaterial(), language),
                    "xp", quest.rewardExperience(), "relationship", quest.rewardRelationship()));
        } else {
            lore.add(text.message(language, "journal_lore_reward_xp",
                    "xp", quest.rewardExperience(), "relationship", quest.rewardRelationship()));
        }
        boolean tracked = tracker.isTracking(player, quest.id());
        if (clickHints) {
            if (tracked) lore.add(text.message(language, "journal_lore_tracked"));
            lore.add(text.message(language, tracked ? "journal_lore_click_retrack" : "journal_lore_click_track"));
            lore.add(text.message(language, "journal_lore_click_abandon"));
        }
        // The tracked quest gets the enchanted-looking book so it stands out in the grid.
        return AdminGui.build(tracked ? Material.ENCHANTED_BOOK : Material.WRITABLE_BOOK, name, lore);
    }

    /**
     * Splits on spaces into lines of at most DESCRIPTION_WIDTH characters; a single longer word
     * stays whole on its own line.
     */
    private static List<String> wrap(String value) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : value.trim().split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > DESCRIPTION_WIDTH) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /**
     * Any click while a journal screen is the top view is cancelled, including clicks in the
     * player's own inventory, so nothing can be shift-clicked in or taken out.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof JournalHolder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int raw = event.getRawSlot();
        // Clicks in the player's own inventory stay cancelled but trigger nothing.
        if (raw < 0 || raw >= top.getSize() || event.getClickedInventory() == null
                || !event.getClickedInventory().equals(top)) return;
        ItemStack clicked = top.getItem(raw);
        if (clicked == null || clicked.getType().isAir()) return;

        ClickType click = event.getClick();
        int size = top.getSize();
        // Deferring by one tick keeps openInventory and closeInventory calls out of the click
        // event itself. The online check covers a player who left during that tick.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            switch (holder.menu) {
                case JOURNAL -> handleJournal(player, holder, raw, size, click);
                case CONFIRM -> handleConfirm(player, holder, raw);
            }
        });
    }

    /**
     * A drag can span several slots at once, so it is cancelled as a whole.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof JournalHolder) event.setCancelled(true);
    }

    /**
     * Navigation slots first; then the quest under the cursor is looked up again, because it may
     * have been completed or abandoned since the screen opened. Tracking closes the journal so the
     * player can read the result and follow the compass.
     */
    private void handleJournal(Player player, JournalHolder holder, int slot, int size, ClickType click) {
        String language = languageService.language(player);
        int base = size - 9;
        if (slot == base + PREV_OFFSET) { open(player, holder.page - 1); return; }
        if (slot == base + NEXT_OFFSET) { open(player, holder.page + 1); return; }
        if (slot == base + CLOSE_OFFSET) { player.closeInventory(); return; }
        if (slot == base + UNTRACK_OFFSET) {
            if (tracker.untrack(player)) text.send(player, language, "journal_track_stopped");
            open(player, holder.page);
            return;
        }
        UUID id = holder.slotQuests.get(slot);
        if (id == null) return;
        QuestData quest = activeQuest(player, id);
        if (quest == null) {
            text.send(player, language, "journal_quest_gone");
            open(player, holder.page);
            return;
        }
        if (click.isRightClick()) {
            openConfirm(player, quest, holder.page);
            return;
        }
        player.closeInventory();
        tracker.track(player, quest);
    }

    /**
     * Yes abandons and drops tracking of that quest; either answer returns to the journal page the
     * confirmation came from.
     */
    private void handleConfirm(Player player, JournalHolder holder, int slot) {
        if (slot == CONFIRM_NO) { open(player, holder.page); return; }
        if (slot != CONFIRM_YES || holder.targetQuest == null) return;
        String language = languageService.language(player);
        QuestData quest = activeQuest(player, holder.targetQuest);
        if (quest == null) {
            text.send(player, language, "journal_quest_gone");
        } else {
            // The title is read before the abandon, while the quest is still active.
            String title = questManager.questTitle(player, quest);
            if (questManager.abandonQuest(player, quest.id())) {
                tracker.untrackIfTracking(player, quest.id());
                text.send(player, language, "journal_abandoned", "quest", title);
            } else {
                text.send(player, language, "journal_abandon_failed", "quest", title);
            }
        }
        open(player, holder.page);
    }

    private QuestData activeQuest(Player player, UUID questId) {
        for (QuestData quest : questManager.activeQuests(player)) {
            if (quest.id().equals(questId)) return quest;
        }
        return null;
    }
}
