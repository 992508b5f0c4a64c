/*
 * Quest items cannot be used up: a furnace neither cooks nor burns one, a brewing stand neither
 * brews with one nor takes one as fuel, a crafter does not craft with one, a composter cannot be
 * used with one, and piglins and allays neither pick one up nor take one from the player's hand,
 * while the same machines and mobs still take ordinary items. One gatherer collects the quest items
 * once for the whole class.
 */
package com.jaldevik.livingrpg.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QuestItemGuardTest {

    /**
     * Five quest items end up in block slots (one per furnace, one per brewing stand, one in the
     * first crafter), so gathering six leaves one to hold for the composter and piglin tests,
     * whatever order the tests run in.
     */
    private static final int ITEMS = 6;

    /**
     * Static, so one directory serves the whole class and is ready before collectQuestItems starts
     * the server in it.
     */
    @TempDir
    static Path runDir;

    private StandInServer server;
    private String player;
    private String item;

    /**
     * Fresh Gatherer players ask the farmer until one gets a collect quest; before asking, each
     * gets relationship 0 and one chain favour done. For "Collect 3 rotten flesh from zombie
     * near", group 1 is "rotten flesh" and group 2 becomes ZOMBIE.
     */
    @BeforeAll
    void collectQuestItems() {
        server = StandIn.startWithAlex(runDir);
        StandIn.Npc npc = StandIn.npc(server, "Alex", "farmer");
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Gatherer", npc, "Objective: Collect \\d+ ",
                p -> QuestWorld.standing(runDir, npc, p, 0, 1));
        Matcher collect = Pattern.compile("Collect \\d+ (.+) from ([a-z ]+) near").matcher(offer.text());
        assertTrue(collect.find(), offer.text());
        item = collect.group(1);
        String type = QuestWorld.enumName(collect.group(2));
        String world = offer.world();
        int[] zone = offer.zone();
        player = QuestWorld.enterZone(server, offer);

        List<Seen> drops = List.of();
        // Each pass kills one new mob at the zone centre at y 65 and re-reads every quest-item
        // drop lying in the world. The loop ends after six drops or after 60 kills.
        for (int kills = 0; kills < 60 && drops.size() < ITEMS; kills++) {
            server.run(player + ": kill " + StandIn.spawn(server, type + " " + zone[0] + " 65 " + zone[1] + " " + world));
            drops = QuestWorld.entities(server, " ITEM ", "LivingRPG quest item");
        }
        assertTrue(drops.size() >= ITEMS, drops.toString());
        // Only the first six are picked up, so the count asserted below is exact. The teleport
        // puts the player at 100 65 100, beside the blocks the tests place at x 102 to 108.
        for (Seen drop : drops.subList(0, ITEMS)) server.run(player + ": pickup " + drop.id());
        server.run(player + ": tp 100 65 100 world");
        server.tick(2);
        // The player's inventory listing becomes the failure message.
        assertEquals(ITEMS, questItems(), StandIn.text(server.run(player + ": inv")));
    }

    @AfterAll
    void stop() {
        server.stop();
    }

    /**
     * Slot 0 of a furnace is its input and slot 1 its fuel. With the quest item as input, the coal
     * still burns but the cook is cancelled. With the quest item as fuel, the burn is cancelled
     * and nothing cooks; either way the item stays in its slot.
     */
    @Test
    void aFurnaceNeitherCooksNorBurnsAQuestItem() {
        server.run("setblock 102 65 100 furnace");
        put(102, 0, null);
        put(102, 1, "coal");
        String cook = StandIn.text(server.run("smelt 102 65 100 charcoal"));
        assertTrue(cook.contains("* FURNACE at 102 65 100 burns COAL x1") && cook.contains("* BlockCookEvent cancelled"), cook);
        // blockItem quotes the display name with colour codes removed, so this matches the item
        // name taken from the objective.
        assertTrue(blockItem(102, 0).contains("'" + item + "'"), blockItem(102, 0));

        server.run("setblock 103 65 100 furnace");
        put(103, 0, "oak_log");
        put(103, 1, null);
        String burn = StandIn.text(server.run("smelt 103 65 100 charcoal"));
        assertTrue(burn.contains("* FurnaceBurnEvent cancelled") && !burn.contains("cooked"), burn);
        assertTrue(blockItem(103, 1).contains("'" + item + "'"), blockItem(103, 1));
    }

    /**
     * On a brewing stand, slot 3 is the ingredient and slot 4 the fuel. This mirrors the furnace
     * test: the blaze powder is taken as fuel but the brew is cancelled, and a quest item as fuel
     * is refused.
     */
    @Test
    void aBrewingStandNeitherBrewsWithNorBurnsAQuestItem() {
        server.run("setblock 104 65 100 brewing_stand");
        put(104, 3, null);
        put(104, 4, "blaze_powder");
        String brew = StandIn.text(server.run("brew 104 65 100"));
        assertTrue(brew.contains("takes BLAZE_POWDER x1 as fuel") && brew.contains("* BrewEvent cancelled"), brew);
        assertTrue(blockItem(104, 3).contains("'" + item + "'"), blockItem(104, 3));

        server.run("setblock 105 65 100 brewing_stand");
        put(105, 3, "nether_wart");
        put(105, 4, null);
        String fuel = StandIn.text(server.run("brew 105 65 100"));
        assertTrue(fuel.contains("* BrewingStandFuelEvent cancelled") && !fuel.contains("brewed"), fuel);
        assertTrue(blockItem(105, 4).contains("'" + item + "'"), blockItem(105, 4));
    }

    /**
     * The quest item sits in slot 4 of the crafter grid beside a log in slot 0, and the craft is
     * cancelled. The second crafter, holding only a log, still makes planks.
     */
    @Test
    void aCrafterDoesNotCraftWithAQuestItem() {
        server.run("setblock 106 65 100 crafter");
        put(106, 4, null);
        put(106, 0, "oak_log");
        String craft = StandIn.text(server.run("craft 106 65 100 oak_planks"));
        assertTrue(craft.contains("* CrafterCraftEvent cancelled"), craft);
        assertTrue(blockItem(106, 4).contains("'" + item + "'"), blockItem(106, 4));

        server.run("setblock 107 65 100 crafter");
        put(107, 0, "oak_log");
        String plain = StandIn.text(server.run("craft 107 65 100 oak_planks"));
        assertTrue(plain.contains("crafted OAK_PLANKS x1"), plain);
    }

    @Test
    void aComposterCannotBeUsedWithAQuestItem() {
        server.run("setblock 108 65 100 composter");
        int before = questItems();
        holdQuestItems();
        String use = StandIn.text(server.run(player + ": use 108 65 100"));
        // The count is compared as well as the message, so a use that were refused but still took
        // the item would fail.
        assertTrue(use.contains(player + " may not use COMPOSTER"), use);
        assertEquals(before, questItems());
    }

    @Test
    void piglinsAndAllaysNeitherPickUpNorTakeAQuestItem() {
        String piglin = spawned("piglin");
        String allay = spawned("allay");
        int before = questItems();
        holdQuestItems();
        String handed = StandIn.text(server.run(player + ": click " + piglin)) + StandIn.text(server.run(player + ": click " + allay));
        // Splitting with limit -1 keeps empty trailing pieces, so pieces minus one is the exact
        // number of occurrences: two cancellations give three pieces.
        assertEquals(2, handed.split("PlayerInteractEntityEvent cancelled", -1).length - 1, handed);
        assertEquals(before, questItems());

        // Dropping the held slot reports the new item entity's id as eight hex digits. Each mob
        // then tries to grab it; picking it back up restores the count.
        String dropped = StandIn.text(server.run(player + ": drop " + server.getPlayerExact(player).getInventory().getHeldItemSlot()));
        Matcher id = Pattern.compile("as item ([0-9a-f]{8})").matcher(dropped);
        assertTrue(id.find(), dropped);
        String grabs = StandIn.text(server.run("grab " + piglin + " " + id.group(1))) + StandIn.text(server.run("grab " + allay + " " + id.group(1)));
        assertEquals(2, grabs.split("EntityPickupItemEvent cancelled", -1).length - 1, grabs);
        server.run(player + ": pickup " + id.group(1));
        assertEquals(before, questItems());

        // The allay does take an apple, showing that only quest items are guarded.
        server.run(player + ": give apple 1");
        server.run(player + ": hold " + server.getPlayerExact(player).getInventory().first(org.bukkit.Material.APPLE));
        String plain = StandIn.text(server.run(player + ": click " + allay));
        assertTrue(plain.contains("took APPLE x1 from " + player), plain);
    }

    // Moves one held quest item (material null) or a given ordinary item into a block slot at x 100 z.
    private void put(int x, int slot, String material) {
        // A null material holds the first quest item in the hotbar. Otherwise one of the material
        // is given and its first inventory slot is held.
        if (material == null) {
            holdQuestItems();
        } else {
            server.run(player + ": give " + material + " 1");
            server.run(player + ": hold " + server.getPlayerExact(player).getInventory()
                    .first(org.bukkit.Material.matchMaterial(material)));
        }
        String put = StandIn.text(server.run(player + ": put " + x + " 65 100 " + slot + " 1"));
        // Expected text in the reply: the quoted quest item name, or for example "oak_log" becomes
        // "OAK_LOG x1".
        String moved = material == null ? "'" + item + "'" : material.toUpperCase(Locale.ROOT) + " x1";
        assertTrue(put.contains(" put ") && put.contains(moved), put);
    }

    /**
     * Only the nine hotbar slots, 0 to 8, are searched, and the first quest item found is held. A
     * quest item elsewhere in the inventory leads to the AssertionError.
     */
    private void holdQuestItems() {
        ItemStack[] contents = server.getPlayerExact(player).getInventory().getContents();
        for (int slot = 0; slot < 9; slot++) {
            if (isQuestItem(contents[slot])) {
                server.run(player + ": hold " + slot);
                return;
            }
        }
        throw new AssertionError("No quest item in the hotbar: " + StandIn.text(server.run(player + ": inv")));
    }

    private static boolean isQuestItem(ItemStack stack) {
        // The null, item-meta and lore checks come first, so getLore is only read on stacks that
        // have lore; any lore line holding the marker is enough.
        return stack != null && stack.hasItemMeta() && stack.getItemMeta().hasLore()
                && stack.getItemMeta().getLore().stream().anyMatch(line -> line.contains("LivingRPG quest item"));
    }

    // What a slot of the block at x 65 100 holds: type, amount and name.
    private String blockItem(int x, int slot) {
        org.bukkit.World world = server.getWorld("world");
        // Paper's getState(false) returns the live state instead of a snapshot, so the inventory
        // read reflects the slot now.
        var state = world.getBlockAt(x, 65, 100).getState(false);
        ItemStack stack = ((InventoryHolder) state).getInventory().getItem(slot);
        if (stack == null) return "empty";
        String name = stack.hasItemMeta() && stack.getItemMeta().hasDisplayName() ? " '" + stack.getItemMeta().getDisplayName() + "'" : "";
        // Removes a section sign and the character after it, so " '§eWolf Pelt'" becomes " 'Wolf
        // Pelt'".
        return stack.getType() + " x" + stack.getAmount() + name.replaceAll("§.", "");
    }

    private int questItems() {
        int total = 0;
        for (ItemStack stack : server.getPlayerExact(player).getInventory().getContents()) {
            // Amounts are summed, so a stack of three counts as three.
            if (isQuestItem(stack)) total += stack.getAmount();
        }
        return total;
    }

    private String spawned(String type) {
        // Spawns the mob two blocks along z from the player's spot at 100 65 100, and returns its
        // id for the click and grab commands.
        return StandIn.spawn(server, type + " 100 65 102");
    }
}
