/*
 * Builds chest-style admin menus for a Bukkit plugin and turns clicks in them into NPC,
 * generation, diagnostics and quest-test actions. Each open method creates a fresh inventory whose
 * MenuHolder records the menu kind, list page, target NPC and slot-to-NPC map. onClick recognises
 * a menu by that holder and cancels every item movement. It then defers to the matching handle
 * method on the next server tick. Handlers check permissions and the shared per-player cooldown
 * map, call NpcManager, NpcGenerationManager or QuestManager, and usually reopen a menu so its
 * icons show the new state.
 */
package com.jaldevik.livingrpg.gui;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.command.LivingRpgCommand;
import com.jaldevik.livingrpg.generation.NpcGenerationManager;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.util.Perf;
import com.jaldevik.livingrpg.util.PluginDiagnostics;
import com.jaldevik.livingrpg.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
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
 * Native in-game admin console. It owns only presentation and click routing;
 * spawning, quest tests, diagnostics, auto-generation and NPC removal reuse the
 * existing command/service paths.
 */
public final class AdminGui implements Listener {
    /**
     * Forty-five entries fill the first five rows (slots 0–44) of the 54-slot list inventory,
     * leaving the bottom row for navigation: previous at 45, page info at 48, back at 49, next at
     * 53.
     */
    private static final int LIST_PAGE_SIZE = 45;
    /**
     * A repeated click on the same player, menu and slot inside this window is ignored. It applies
     * only to actions that spawn, generate, clear or refresh.
     */
    private static final long ACTION_COOLDOWN_MILLIS = 3_000L;

    /**
     * onClick switches on the holder's menu kind to choose the handler, so every constant needs a
     * case there.
     */
    private enum Menu { MAIN, CREATE, LIST, QUEST_TESTS, CONFIRM_CLEAR, CONFIRM_REMOVE, STATUS }
    /**
     * boss selects spawnAdminTestBoss and the boss texts; otherwise the wave variants are used.
     * displayName fills the "name" placeholder in both the item and the chat message.
     */
    private record QuestTestOption(int slot, org.bukkit.Material icon, String displayName, EntityType entityType, boolean boss) {}

    /**
     * Attached to every inventory this class creates. The instanceof check on it is how clicks and
     * drags are recognised as belonging to these menus. Per-view state lives here rather than in
     * AdminGui fields, so each open menu carries its own page and target.
     */
    private static final class MenuHolder implements InventoryHolder {
        private final Menu menu;
        private final int page;
        /**
         * Id of the NPC awaiting removal confirmation; it is non-null only for CONFIRM_REMOVE
         * holders.
         */
        private final UUID targetNpc;
        /**
         * Filled only by openList. It maps each top-inventory slot to the NPC shown there, so a
         * click resolves to the NPC the player actually saw.
         */
        private final Map<Integer, UUID> slotNpcs = new HashMap<>();
        /**
         * Assigned by create right after createInventory, because the holder has to exist before
         * the inventory that refers to it.
         */
        private Inventory inventory;

        private MenuHolder(Menu menu, int page, UUID targetNpc) {
            this.menu = menu; this.page = page; this.targetNpc = targetNpc;
        }

        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Diagnostics section ids in display order. Index i also picks icons[i] in openStatus, so both
     * arrays must keep the same length (7) and order.
     */
    private static final String[] STATUS_SECTIONS = {"server", "plugin", "integrations", "ai", "auraskills", "database", "npcs"};

    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    private final NpcGenerationManager generationManager;
    private final QuestManager questManager;
    /**
     * Key is "playerUuid:MENU:slot" and the value is the expiry time in epoch milliseconds. The
     * map is shared by all players and only pruned inside isActionCoolingDown.
     */
    private final Map<String, Long> actionCooldowns = new ConcurrentHashMap<>();

    public AdminGui(LivingRPGPlugin plugin, NpcManager npcManager,
                    NpcGenerationManager generationManager, QuestManager questManager) {
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.generationManager = generationManager;
        this.questManager = questManager;
    }

    private LanguageService lang() { return plugin.languageService(); }

    /**
     * Links holder and inventory both ways and localises the title with the given placeholder
     * args. Sizes passed here are 27 or 54, the multiples of nine that chest inventories require.
     */
    private Inventory create(Player player, MenuHolder holder, int size, String titleKey, Object... args) {
        Inventory inventory = player.getServer().createInventory(holder, size, lang().text(player, titleKey, args));
        holder.inventory = inventory;
        return inventory;
    }

    /**
     * Diagnose runs on every open, so each reopen after an action refreshes the status banner.
     * Slot numbers placed here must match the case labels in handleMain.
     */
    public void openMain(Player player) {
        Inventory inventory = create(player, new MenuHolder(Menu.MAIN, 0, null), 27, "gui_title_main");

        NpcManager.DoctorReport report = npcManager.diagnose();
        inventory.setItem(4, item(player,
                report.healthy() ? Material.LIME_BANNER : Material.YELLOW_BANNER,
                report.healthy() ? "gui_status_ok" : "gui_status_warn", "gui_status_lore",
                "npcs", report.registeredNpcs(), "loaded", report.loadedNpcEntities(),
                "issues", report.totalIssues()));

        // Config flag and hook presence are tracked separately; the hook may be null, and that
        // counts as not installed.
        boolean auraEnabled = plugin.configManager().auraSkillsEnabled();
        boolean auraInstalled = plugin.auraSkillsHook() != null && plugin.auraSkillsHook().isInstalled();
        // Shows detected whenever the hook is installed, whatever the config says. It shows
        // missing when enabled but not installed, and off otherwise.
        inventory.setItem(6, item(player,
                auraInstalled ? Material.EXPERIENCE_BOTTLE : Material.GLASS_BOTTLE,
                auraInstalled ? "gui_aura_detected" : (auraEnabled ? "gui_aura_missing" : "gui_aura_off"),
                "gui_aura_lore", "config", lang().text(player, auraEnabled ? "diag_on" : "diag_off"),
                "api", lang().text(player, auraInstalled ? "gui_aura_api_on" : "gui_aura_api_off")));

        inventory.setItem(10, item(player, Material.PLAYER_HEAD, "gui_create", "gui_create_lore"));
        inventory.setItem(12, item(player, Material.COMPASS, "gui_random", "gui_random_lore"));
        inventory.setItem(14, item(player, Material.BOOK, "gui_list", "gui_list_lore", "count", npcManager.count()));
        inventory.setItem(16, item(player, generationManager.running() ? Material.LIME_DYE : Material.GRAY_DYE,
                generationManager.running() ? "gui_autogen_on" : "gui_autogen_off", "gui_autogen_lore"));
        inventory.setItem(18, item(player, Material.SPYGLASS, "gui_doctor_scan", "gui_doctor_scan_lore"));
        inventory.setItem(20, item(player, Material.ANVIL, "gui_doctor_fix", "gui_doctor_fix_lore"));
        inventory.setItem(22, item(player, Material.BELL, "gui_settlement", "gui_settlement_lore"));
        inventory.setItem(24, item(player, Material.DRAGON_HEAD, "gui_tests", "gui_tests_lore"));
        inventory.setItem(26, item(player, Material.TNT, "gui_clear_all", "gui_clear_all_lore"));
        player.openInventory(inventory);
    }

    /**
     * Professions are placed in enum order starting at slot 9, and handleCreate maps back with
     * slot - 9, so the two must agree. The icon switch lists eleven constants, so slots 9–19 are
     * used. At most seventeen fit before the back button at 26.
     */
    private void openCreate(Player player) {
        Inventory inventory = create(player, new MenuHolder(Menu.CREATE, 0, null), 27, "gui_title_create");
        int slot = 9;
        for (NpcProfession profession : NpcProfession.values()) {
            inventory.setItem(slot++, named(player, icon(profession),
                    "&a" + lang().professionName(player, profession), "gui_create_profession_lore"));
        }
        inventory.setItem(26, item(player, Material.BARRIER, "gui_back", null));
        player.openInventory(inventory);
    }

    private void openList(Player player, int requestedPage) {
        // Sorting by creation time keeps pages in the same order between opens while NPCs are
        // added or removed.
        List<NpcData> all = npcManager.all().stream()
                .sorted(Comparator.comparing(NpcData::createdAt)).toList();
        // Ceiling division with a floor of one page, so an empty list still shows page 1 of 1.
        // With 46 NPCs, (46 + 44) / 45 = 2 pages; with 0 NPCs the result 0 becomes 1.
        int totalPages = Math.max(1, (all.size() + LIST_PAGE_SIZE - 1) / LIST_PAGE_SIZE);
        // Clamps the requested page into [0, totalPages - 1], so arrows from a stale page or a
        // list that shrank after a removal stay in range. For example, a request for page 3 with 2
        // pages yields index 1.
        int page = Math.max(0, Math.min(totalPages - 1, requestedPage));

        MenuHolder holder = new MenuHolder(Menu.LIST, page, null);
        Inventory inventory = create(player, holder, 54, "gui_title_list",
                "page", page + 1, "pages", totalPages);

        // On index 1 with 46 NPCs, start is 45 and subList(45, 46) puts a single entry at slot 0.
        int start = page * LIST_PAGE_SIZE;
        int slot = 0;
        for (NpcData data : all.subList(start, Math.min(all.size(), start + LIST_PAGE_SIZE))) {
            // The mapping is recorded before slot++ so the id pairs with the slot the item is
            // about to occupy.
            holder.slotNpcs.put(slot, data.id());
            // Coordinates are cast to int, which truncates toward zero, so x = -3.7 shows as -3.
            inventory.setItem(slot++, build(icon(data.profession()),
                    lang().text(player, "gui_list_entry_name", "npc", data.name(),
                            "profession", lang().professionName(player, data.profession())),
                    lore(player, "gui_list_entry_lore", "id", Text.shortId(data.id()),
                            "world", data.world(), "x", (int) data.x(), "y", (int) data.y(), "z", (int) data.z())));
        }

        // Arrows appear only when that page exists. onClick ignores empty slots, so 45 and 53 act
        // only while an arrow is shown.
        if (page > 0) inventory.setItem(45, item(player, Material.ARROW, "gui_prev", null));
        inventory.setItem(48, item(player, Material.PAPER, "gui_page_info", null,
                "page", page + 1, "pages", totalPages, "count", all.size()));
        inventory.setItem(49, item(player, Material.BARRIER, "gui_back", null));
        if (page < totalPages - 1) inventory.setItem(53, item(player, Material.ARROW, "gui_next", null));
        player.openInventory(inventory);
    }

    /**
     * Slots come from questTestOptions, which handleQuestTests reads again, so icons and click
     * lookup stay in step. The options avoid 49 and 53, which hold clear and back.
     */
    private void openQuestTests(Player player) {
        Inventory inventory = create(player, new MenuHolder(Menu.QUEST_TESTS, 0, null), 54, "gui_title_tests");
        for (QuestTestOption option : questTestOptions()) {
            inventory.setItem(option.slot(), named(player, option.icon(),
                    lang().text(player, option.boss() ? "gui_test_boss" : "gui_test_wave", "name", option.displayName()),
                    option.boss() ? "gui_test_boss_lore" : "gui_test_wave_lore", "name", option.displayName()));
        }
        inventory.setItem(49, item(player, Material.LAVA_BUCKET, "gui_tests_clear", "gui_tests_clear_lore"));
        inventory.setItem(53, item(player, Material.BARRIER, "gui_back", null));
        player.openInventory(inventory);
    }

    /**
     * The count shown is taken when the menu opens; the confirm handler removes whatever exists at
     * click time.
     */
    private void openClearConfirm(Player player) {
        Inventory inventory = create(player, new MenuHolder(Menu.CONFIRM_CLEAR, 0, null), 27, "gui_title_confirm_clear");
        inventory.setItem(11, item(player, Material.LIME_CONCRETE, "gui_confirm_clear_yes",
                "gui_confirm_clear_yes_lore", "count", npcManager.count()));
        inventory.setItem(15, item(player, Material.BARRIER, "gui_cancel", "gui_cancel_lore"));
        player.openInventory(inventory);
    }

    /**
     * The page is kept so that cancel and confirm return to the same list page. Only the NPC id is
     * stored, and confirm looks it up again.
     */
    private void openRemoveConfirm(Player player, NpcData data, int page) {
        Inventory inventory = create(player,
                new MenuHolder(Menu.CONFIRM_REMOVE, page, data.id()), 27, "gui_title_confirm_remove");
        inventory.setItem(11, build(Material.LIME_CONCRETE,
                lang().text(player, "gui_confirm_remove_yes", "npc", data.name()),
                lore(player, "gui_confirm_remove_yes_lore")));
        inventory.setItem(13, build(icon(data.profession()),
                lang().text(player, "gui_list_entry_name", "npc", data.name(),
                        "profession", lang().professionName(player, data.profession())),
                lore(player, "gui_confirm_remove_info", "id", Text.shortId(data.id()),
                        "world", data.world(), "x", (int) data.x(), "y", (int) data.y(), "z", (int) data.z())));
        inventory.setItem(15, item(player, Material.BARRIER, "gui_cancel", "gui_cancel_lore"));
        player.openInventory(inventory);
    }

    /**
     * Layout is seven diagnostic sections in slots 10–16, performance at 20, back at 22 and
     * refresh at 26.
     */
    private void openStatus(Player player) {
        Inventory inventory = create(player, new MenuHolder(Menu.STATUS, 0, null), 27, "gui_title_status");
        List<PluginDiagnostics.Section> diagnostics = PluginDiagnostics.render(PluginDiagnostics.collect(plugin), lang(), player);
        Material[] icons = {Material.COMMAND_BLOCK, Material.EMERALD, Material.CHEST, Material.WRITABLE_BOOK,
                Material.EXPERIENCE_BOTTLE, Material.BOOKSHELF, Material.PLAYER_HEAD};

        int slot = 10;
        for (int i = 0; i < STATUS_SECTIONS.length; i++) {
            String id = STATUS_SECTIONS[i];
            // A section missing from the collected diagnostics yields an empty lore instead of
            // failing.
            List<String> lines = diagnostics.stream().filter(section -> section.id().equals(id))
                    .findFirst().map(PluginDiagnostics.Section::lines).orElse(List.of());
            inventory.setItem(slot++, build(icons[i], lang().text(player, "gui_status_section_" + id), lines));
        }

        List<String> perf = new ArrayList<>();
        // At most eight lines are taken, in snapshot order. Locale.ROOT keeps the decimal
        // separator a dot whatever the server locale is.
        for (Perf.Line line : Perf.snapshot()) {
            if (perf.size() >= 8) break;
            perf.add(lang().text(player, "perf_line_short", "name", line.name(),
                    "avg1", String.format(Locale.ROOT, "%.2f", line.oneMinute().avgMs()),
                    "peak1", String.format(Locale.ROOT, "%.2f", line.oneMinute().peakMs())));
        }
        if (perf.isEmpty()) perf.add(lang().text(player, "perf_empty"));
        inventory.setItem(20, build(Material.REPEATER, lang().text(player, "gui_status_section_perf"), perf));

        inventory.setItem(22, item(player, Material.BARRIER, "gui_back", null));
        inventory.setItem(26, item(player, Material.CLOCK, "gui_refresh", null));
        player.openInventory(inventory);
    }

    /**
     * HIGHEST runs after lower-priority listeners, so this cancellation is what they see last. Any
     * click while a menu is the top view is cancelled, including clicks in the player's own
     * inventory, so nothing can be shift-clicked in or taken out.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MenuHolder holder)) return;
        // Cancelled before any further check, so even rejected or ignored clicks never move items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        int raw = event.getRawSlot();
        // Raw slots at or beyond the top size belong to the player's inventory. Those clicks stay
        // cancelled but trigger nothing.
        if (raw < 0 || raw >= top.getSize() || event.getClickedInventory() == null
                || !event.getClickedInventory().equals(top)) return;
        // The base permission is re-checked on every click, so an admin who lost it gets the menu
        // closed on the next click.
        if (!player.hasPermission("livingrpg.admin")) { player.closeInventory(); return; }

        ItemStack clicked = top.getItem(raw);
        // Handlers therefore only see slots that hold an item in the menu currently shown.
        if (clicked == null || clicked.getType().isAir()) return;

        // The click type is copied now because the event is not used after the deferred task
        // starts.
        ClickType click = event.getClick();
        // Deferring by one tick keeps openInventory and closeInventory calls out of the click
        // event itself. The online check covers a player who left during that tick.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            switch (holder.menu) {
                case MAIN -> handleMain(player, raw);
                case CREATE -> handleCreate(player, raw);
                case LIST -> handleList(player, holder, raw, click);
                case QUEST_TESTS -> handleQuestTests(player, raw);
                case CONFIRM_CLEAR -> handleClearConfirm(player, raw);
                case CONFIRM_REMOVE -> handleRemoveConfirm(player, holder, raw);
                case STATUS -> handleStatus(player, raw);
            }
        });
    }

    /**
     * A drag can span several slots at once, so it is cancelled as a whole whenever a menu is the
     * top view.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) event.setCancelled(true);
    }

    /**
     * Sends the no_permission message on refusal, so callers just return.
     */
    private boolean allowed(Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        send(player, "no_permission");
        return false;
    }

    /**
     * Returns true while the key holds an unexpired entry; otherwise it arms a new window and
     * returns false. The first click both passes and starts the cooldown. Blocked clicks do not
     * extend it. Example: a click at t=0 stores 3000, a click at t=2000 is blocked, and a click at
     * t=3000 passes and stores 6000. Expired entries are swept only once the map exceeds 256 keys.
     */
    private boolean isActionCoolingDown(Player player, Menu menu, int slot) {
        long now = System.currentTimeMillis();
        if (actionCooldowns.size() > 256) actionCooldowns.values().removeIf(expiry -> expiry <= now);
        String key = player.getUniqueId() + ":" + menu + ":" + slot;
        Long previous = actionCooldowns.get(key);
        if (previous != null && previous > now) return true;
        actionCooldowns.put(key, now + ACTION_COOLDOWN_MILLIS);
        return false;
    }

    /**
     * Most branches reopen the main menu so toggles and the status banner reflect the action just
     * taken.
     */
    private void handleMain(Player player, int slot) {
        switch (slot) {
            case 4 -> openStatus(player);
            case 6 -> { sendAuraSkillsStatus(player); openMain(player); }
            case 10 -> { if (allowed(player, "livingrpg.admin.generate")) openCreate(player); }
            case 12 -> {
                if (!allowed(player, "livingrpg.admin.generate") || isActionCoolingDown(player, Menu.MAIN, slot)) return;
                // The callback may run after the menu has been reopened, hence its own online
                // check. The failure reason is read from the manager when the callback runs.
                generationManager.generateNear(player, created -> {
                    if (!player.isOnline()) return;
                    send(player, created.isPresent() ? "gui_msg_random_ok"
                            : LivingRpgCommand.generationFailureKey(generationManager.lastFailureReason(), "gui_msg_random_fail"));
                });
                openMain(player);
            }
            case 14 -> { if (allowed(player, "livingrpg.admin.npc")) openList(player, 0); }
            case 16 -> {
                if (!allowed(player, "livingrpg.admin.generate")) return;
                // If setEnabled returns false, the plugin's config file error is reported.
                // Otherwise running() is read again so the message matches the actual new state.
                if (!generationManager.setEnabled(!generationManager.running())) {
                    send(player, "config_file_invalid", "error", String.valueOf(plugin.configFileError()));
                } else {
                    send(player, generationManager.running() ? "cmd_autogen_on" : "cmd_autogen_off");
                }
                openMain(player);
            }
            // A read-only scan, guarded only by the base permission that onClick already checked.
            case 18 -> { sendDoctorReport(player, npcManager.diagnose()); openMain(player); }
            case 20 -> {
                if (!allowed(player, "livingrpg.admin.npc")) return;
                // doctorFix returns before and after reports plus counts of removed entities and
                // respawned NPCs.
                NpcManager.DoctorFixResult result = npcManager.doctorFix();
                player.sendMessage(lang().text(player, "doctor_fix_header"));
                player.sendMessage(lang().text(player, "gui_msg_doctor_fix",
                        "before", result.before().totalIssues(), "after", result.after().totalIssues()));
                player.sendMessage(lang().text(player, "doctor_fix_action",
                        "removed", result.removedEntities(), "respawned", result.respawnedNpcs()));
                openMain(player);
            }
            case 22 -> {
                if (!allowed(player, "livingrpg.admin.generate") || isActionCoolingDown(player, Menu.MAIN, slot)) return;
                // The busy check happens before the cooldown-armed request is sent, so a busy
                // generator gets a message rather than a silent drop.
                if (generationManager.manualBusy()) { send(player, "generation_busy"); openMain(player); return; }
                send(player, "generation_settlement_searching");
                // The outcome is reported in chat once the search finishes. The menu reopens
                // immediately without waiting for it.
                generationManager.generateSettlementNear(player, true, result -> {
                    if (!player.isOnline()) return;
                    if (result.success()) {
                        send(player, "cmd_settlement_created", "count", result.npcs().size(),
                                "location", formatLocation(result.center()));
                    } else {
                        send(player, LivingRpgCommand.settlementFailureKey(result.reason()));
                    }
                });
                openMain(player);
            }
            case 24 -> { if (allowed(player, "livingrpg.admin.npc")) openQuestTests(player); }
            case 26 -> { if (allowed(player, "livingrpg.admin.clear")) openClearConfirm(player); }
            default -> { }
        }
    }

    /**
     * Back at slot 26 needs no permission. For other slots, slot - 9 reverses openCreate's
     * placement; slot 11 gives index 2, the third profession.
     */
    private void handleCreate(Player player, int slot) {
        if (slot == 26) { openMain(player); return; }
        int index = slot - 9;
        NpcProfession[] professions = NpcProfession.values();
        if (index < 0 || index >= professions.length
                || !allowed(player, "livingrpg.admin.generate")
                || isActionCoolingDown(player, Menu.CREATE, slot)) return;

        // X and Z are snapped to the block centre while Y, yaw and pitch are kept. For example, x
        // = -3.7 gives getBlockX() = -4, then -3.5.
        Location location = player.getLocation().clone();
        location.setX(location.getBlockX() + 0.5);
        location.setZ(location.getBlockZ() + 0.5);
        NpcProfession profession = professions[index];
        // One consumer serves both the generator's result and the immediate refusal below, so both
        // paths send the same messages.
        Consumer<Optional<NpcData>> afterCreate = created -> {
            if (!player.isOnline()) return;
            NpcData data = created.orElse(null);
            if (data == null) {
                send(player, LivingRpgCommand.generationFailureKey(generationManager.lastFailureReason(),
                        "cmd_npc_spawn_failed"));
            } else {
                send(player, "cmd_npc_spawned", "npc", data.name(),
                        "profession", lang().professionName(player, data.profession()),
                        "id", Text.shortId(data.id()));
            }
        };

        // When generateAt returns false, the consumer is called directly with an empty result, so
        // a refused request still gets the failure message.
        if (!generationManager.generateAt(location, profession, afterCreate)) afterCreate.accept(Optional.empty());
        openMain(player);
    }

    /**
     * Navigation slots are handled first. openList clamps the page, so page - 1 or page + 1 never
     * goes out of range.
     */
    private void handleList(Player player, MenuHolder holder, int slot, ClickType click) {
        if (slot == 49) { openMain(player); return; }
        if (slot == 45) { openList(player, holder.page - 1); return; }
        if (slot == 53) { openList(player, holder.page + 1); return; }

        // Slots without an NPC, such as page info, return null and are ignored.
        UUID id = holder.slotNpcs.get(slot);
        if (id == null || !allowed(player, "livingrpg.admin.npc")) return;
        NpcData data = npcManager.find(id).orElse(null);
        // The NPC was removed after the list opened, so the list is rebuilt to drop the stale
        // entry.
        if (data == null) { send(player, "npc_missing"); openList(player, holder.page); return; }

        // Right-click asks for removal confirmation; any other click type teleports.
        if (click.isRightClick()) {
            openRemoveConfirm(player, data, holder.page);
            return;
        }
        Location location = data.location();
        // Without a location nothing happens, and the menu stays open.
        if (location != null) {
            player.closeInventory();
            player.teleport(location);
            send(player, "gui_msg_teleported", "npc", data.name());
        }
    }

    /**
     * Slot 15 cancels back to the stored page and slot 11 confirms. The id is looked up again
     * because the NPC may be gone. The list is reopened either way, and openList clamps the page
     * if its last entry was removed.
     */
    private void handleRemoveConfirm(Player player, MenuHolder holder, int slot) {
        if (slot == 15) { openList(player, holder.page); return; }
        if (slot != 11 || holder.targetNpc == null || !allowed(player, "livingrpg.admin.npc")) return;
        NpcData data = npcManager.find(holder.targetNpc).orElse(null);
        if (data == null) {
            send(player, "npc_missing");
        } else {
            int blocks = npcManager.removeWithGeneratedStructure(data.id());
            send(player, "cmd_npc_removed", "npc", data.name(), "blocks", blocks);
        }
        openList(player, holder.page);
    }

    /**
     * The cooldown stops a double click from running the full removal twice. The clear permission
     * is re-checked because it may have changed since the confirm screen opened.
     */
    private void handleClearConfirm(Player player, int slot) {
        if (slot == 15) { openMain(player); return; }
        if (slot != 11 || !allowed(player, "livingrpg.admin.clear")
                || isActionCoolingDown(player, Menu.CONFIRM_CLEAR, slot)) return;
        NpcManager.RemovalSummary summary = npcManager.removeAllWithGeneratedStructures();
        send(player, "cmd_clear_done", "npcs", summary.npcs(), "blocks", summary.blocks(), "orphans", summary.orphans());
        openMain(player);
    }

    /**
     * Back is never throttled; refresh is, because it recollects every diagnostic.
     */
    private void handleStatus(Player player, int slot) {
        if (slot == 22) openMain(player);
        else if (slot == 26 && !isActionCoolingDown(player, Menu.STATUS, slot)) openStatus(player);
    }

    /**
     * The permission and cooldown are checked before the slot lookup, so clicks on slot 49 also
     * arm their own per-slot cooldown.
     */
    private void handleQuestTests(Player player, int slot) {
        if (slot == 53) { openMain(player); return; }
        if (!allowed(player, "livingrpg.admin.npc")
                || isActionCoolingDown(player, Menu.QUEST_TESTS, slot)) return;
        // Slots are unique within the list, so the first match is the only match.
        QuestTestOption option = questTestOptions().stream().filter(test -> test.slot() == slot)
                .findFirst().orElse(null);
        if (option != null) {
            if (option.boss()) {
                questManager.spawnAdminTestBoss(player, option.entityType());
                send(player, "gui_msg_test_boss", "name", option.displayName());
            } else {
                questManager.spawnAdminTestWave(player, option.entityType());
                send(player, "gui_msg_test_wave", "name", option.displayName());
            }
            openQuestTests(player);
        } else if (slot == 49) {
            int removed = questManager.clearAdminTestMobs();
            send(player, "gui_msg_tests_cleared", "count", removed);
            openQuestTests(player);
        }
    }


    /**
     * Uses the same installed and enabled logic as the main-menu icon. When the hook is missing,
     * it prints a hint and skips the mapping and XP lines.
     */
    private void sendAuraSkillsStatus(Player player) {
        boolean enabled = plugin.configManager().auraSkillsEnabled();
        boolean installed = plugin.auraSkillsHook() != null && plugin.auraSkillsHook().isInstalled();
        player.sendMessage(lang().text(player, "gui_aura_header"));
        player.sendMessage(lang().text(player, "gui_aura_state",
                "config", lang().text(player, enabled ? "diag_on" : "diag_off"),
                "api", lang().text(player, installed ? "gui_aura_api_on" : "gui_aura_api_off")));
        if (!installed) {
            player.sendMessage(lang().text(player, enabled ? "gui_aura_install_hint" : "gui_aura_enable_hint"));
            return;
        }
        player.sendMessage(lang().text(player, "gui_aura_professions",
                "farmer", configuredSkill("farmer"), "miner", configuredSkill("miner"),
                "fisherman", configuredSkill("fisherman")));
        player.sendMessage(lang().text(player, "gui_aura_combat",
                "hunter", configuredSkill("hunter"), "guard", configuredSkill("guard"),
                "alchemist", configuredSkill("alchemist")));
        player.sendMessage(lang().text(player, "gui_aura_xp",
                "deliver", configuredXp("deliver_item"), "kill", configuredXp("kill_entity"),
                "boss", configuredXp("kill_boss")));
    }

    private String configuredSkill(String profession) {
        // Returns "-" when no skill is mapped for the profession.
        return plugin.getConfig().getString("auraskills.mapping.profession." + profession, "-");
    }

    /**
     * Uses the per-action reward, then auraskills.default-xp, then 25.0. With rewards.kill_boss
     * absent and default-xp set to 40, the result is "40.0".
     */
    private String configuredXp(String action) {
        return String.valueOf(plugin.getConfig().getDouble("auraskills.rewards." + action,
                plugin.getConfig().getDouble("auraskills.default-xp", 25.0D)));
    }

    /**
     * Prints three chat lines: totals, then entity problems, then far-from-home entities and
     * invalid homes.
     */
    private void sendDoctorReport(Player player, NpcManager.DoctorReport report) {
        player.sendMessage(lang().text(player, "gui_doctor_report",
                "npcs", report.registeredNpcs(), "loaded", report.loadedNpcEntities(),
                "issues", report.totalIssues()));
        player.sendMessage(lang().text(player, "doctor_entities_line1",
                "orphans", report.orphanEntities(), "duplicates", report.duplicateEntities(),
                "missing", report.missingLoadedEntities()));
        player.sendMessage(lang().text(player, "doctor_entities_line2",
                "far", report.farFromHomeEntities(), "homes", report.invalidHomes()));
    }

    /**
     * Rebuilt on every call. The slots keep to the inner columns of rows one to four (10–16,
     * 19–24, 28–34, 37–40), leaving the edges and the bottom row for clear and back.
     */
    private List<QuestTestOption> questTestOptions() {
        return List.of(
                bossOption(10, Material.ZOMBIE_HEAD, "Zombie", EntityType.ZOMBIE),
                bossOption(11, Material.SKELETON_SKULL, "Skeleton", EntityType.SKELETON),
                bossOption(12, Material.CREEPER_HEAD, "Creeper", EntityType.CREEPER),
                bossOption(13, Material.SPIDER_EYE, "Spider", EntityType.SPIDER),
                bossOption(14, Material.FERMENTED_SPIDER_EYE, "Cave Spider", EntityType.CAVE_SPIDER),
                bossOption(15, Material.GLASS_BOTTLE, "Witch", EntityType.WITCH),
                bossOption(16, Material.CROSSBOW, "Pillager", EntityType.PILLAGER),
                bossOption(19, Material.BLAZE_ROD, "Blaze", EntityType.BLAZE),
                bossOption(20, Material.COAL, "Wither Skeleton", EntityType.WITHER_SKELETON),
                bossOption(21, Material.GOLD_INGOT, "Piglin Brute", EntityType.PIGLIN_BRUTE),
                bossOption(22, Material.PORKCHOP, "Hoglin", EntityType.HOGLIN),
                bossOption(23, Material.MAGMA_CREAM, "Magma Cube", EntityType.MAGMA_CUBE),
                bossOption(24, Material.GHAST_TEAR, "Ghast", EntityType.GHAST),
                waveOption(28, Material.ROTTEN_FLESH, "Zombie", EntityType.ZOMBIE),
                waveOption(29, Material.BONE, "Skeleton", EntityType.SKELETON),
                waveOption(30, Material.STRING, "Spider", EntityType.SPIDER),
                waveOption(31, Material.SPIDER_EYE, "Cave Spider", EntityType.CAVE_SPIDER),
                waveOption(32, Material.REDSTONE, "Witch", EntityType.WITCH),
                waveOption(33, Material.BLAZE_POWDER, "Blaze", EntityType.BLAZE),
                waveOption(34, Material.GOLD_NUGGET, "Piglin", EntityType.PIGLIN),
                waveOption(37, Material.GOLD_INGOT, "Piglin Brute", EntityType.PIGLIN_BRUTE),
                waveOption(38, Material.PORKCHOP, "Hoglin", EntityType.HOGLIN),
                waveOption(39, Material.MAGMA_CREAM, "Magma Cube", EntityType.MAGMA_CUBE),
                waveOption(40, Material.GHAST_TEAR, "Ghast", EntityType.GHAST)
        );
    }

    private QuestTestOption bossOption(int slot, Material icon, String name, EntityType type) {
        return new QuestTestOption(slot, icon, name, type, true);
    }

    private QuestTestOption waveOption(int slot, Material icon, String name, EntityType type) {
        return new QuestTestOption(slot, icon, name, type, false);
    }

    /**
     * Every chat message goes through here so it carries the localised prefix.
     */
    private void send(Player player, String key, Object... args) {
        player.sendMessage(lang().text(player, "prefix") + lang().text(player, key, args));
    }

    /**
     * A null key gives empty lore for buttons without a description. Multi-line text is split on
     * newlines, one lore line each.
     */
    private List<String> lore(Player player, String key, Object... args) {
        if (key == null) return List.of();
        return Arrays.asList(lang().text(player, key, args).split("\n"));
    }

    /**
     * The same args fill placeholders in both the name and the lore keys.
     */
    private ItemStack item(Player player, Material material, String nameKey, String loreKey, Object... args) {
        return build(material, lang().text(player, nameKey, args), lore(player, loreKey, args));
    }

    /**
     * Takes a literal name, colour-coded via Text.color, instead of a language key.
     */
    private ItemStack named(Player player, Material material, String name, String loreKey, Object... args) {
        return build(material, Text.color(name), lore(player, loreKey, args));
    }

    /**
     * Meta is null for air, so the item is returned bare in that case. The lore is copied into a
     * fresh ArrayList before it is set.
     */
    static ItemStack build(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(new ArrayList<>(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The switch expression must cover every constant, so a new profession fails to compile until
     * it gets an icon here.
     */
    private Material icon(NpcProfession profession) {
        return switch (profession) {
            case BLACKSMITH -> Material.ANVIL;
            case MERCHANT -> Material.EMERALD;
            case FARMER -> Material.WHEAT;
            case LIBRARIAN -> Material.LECTERN;
            case FISHERMAN -> Material.FISHING_ROD;
            case ADVENTURER -> Material.IRON_SWORD;
            case MINER -> Material.IRON_PICKAXE;
            case ALCHEMIST -> Material.BREWING_STAND;
            case GUARD -> Material.SHIELD;
            case HUNTER -> Material.BOW;
            case TRAVELER -> Material.LEATHER_BOOTS;
        };
    }


    /**
     * Returns "-" for a missing location or world; otherwise block coordinates, for example "world
     * 12 64 -5".
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) return "-";
        return location.getWorld().getName() + " " + location.getBlockX()
                + " " + location.getBlockY() + " " + location.getBlockZ();
    }

}
