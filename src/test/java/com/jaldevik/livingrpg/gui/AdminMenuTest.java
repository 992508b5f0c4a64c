/*
 * The admin menu (/lrpg admin) through the plugin in the stand-in server: the main menu and the
 * screens it opens (Status, Create, List, Confirm, Quest tests), each button doing what it shows in
 * chat and in the world, and the refusals: the console, a player without livingrpg.admin, a button
 * whose own node is missing, and an admin who loses the node while the menu is open.
 */
package com.jaldevik.livingrpg.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jaldevik.livingrpg.StandIn;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Each test starts a fresh server with Alex, most of them make one farmer with /lrpg test farmer,
 * and they drive the menus through click, which sends a slot click, requires the click event to
 * have been cancelled, then runs one tick because the menu acts on the next tick. Results are read
 * from the printed text (inventory titles, slot lines and chat) and from entity counts across all
 * worlds. Slot numbers refer to whichever screen is currently open, so each click only makes sense
 * after the click that opened that screen.
 */
class AdminMenuTest {

    @TempDir
    Path runDir;

    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    /** Clicks a slot of Alex's open menu; the menu acts one tick later. */
    private String click(String slot) {
        String clicked = run("Alex: slot " + slot);
        // Every menu click must be cancelled; a click that went through would move the item out of
        // the menu.
        assertTrue(clicked.contains("* InventoryClickEvent cancelled"), clicked);
        // The click's own output is joined with the next tick's, which is where the menu's
        // response appears.
        return clicked + "\n" + StandIn.text(server.tick(1));
    }

    /** Entities of a type in the worlds, as the console's entities line lists them. */
    private int count(String type) {
        // A null world counts entities in every world.
        return StandIn.entities(server, null, type).size();
    }

    private int villagers() {
        return count("VILLAGER");
    }

    @Test
    void theMainMenuShowsHealthAndItsStatusDoctorAuraAndAutoGenerationButtonsWork() throws Exception {
        server.run("Alex: /lrpg test farmer");
        String main = run("Alex: /lrpg gui");
        // With the one test farmer, the health line reads 1 NPC, 1 loaded entity and 0 issues, and
        // automatic generation starts ON.
        assertTrue(main.contains("[inventory open] LivingRPG Admin (27 slots)")
                && main.contains("slot 4: LIME_BANNER x1 'Status: OK' | NPCs: 1 | Loaded entities: 1 | Issues: 0")
                && main.contains("slot 16: LIME_DYE x1 'Automatic generation: ON'"), main);

        String status = click("4");
        assertTrue(status.contains("[inventory open] LivingRPG status (27 slots)")
                && status.contains("'NPCs' | NPCs: 1 in memory, 1 saved, 1 entities in the world")
                && status.contains("slot 20: REPEATER x1 'Performance (/lrpg perf)'"), status);
        // On the status screen slot 26 refreshes, and the first press redraws the screen.
        assertTrue(click("26").contains("[inventory open] LivingRPG status"));
        // Refresh is throttled for 3 s.
        assertFalse(click("26").contains("[inventory open]"));
        // Slot 22 of the status screen returns to the main menu.
        assertTrue(click("22").contains("[inventory open] LivingRPG Admin"));

        String doctor = click("18");
        assertTrue(doctor.contains("[LivingRPG Doctor] NPCs=1 Entities=1 Issues=0")
                && doctor.contains("Orphans: 0 | Duplicates: 0"), doctor);
        // With no AuraSkills loaded, slot 6 only reports how to get it.
        assertTrue(click("6").contains("Install AuraSkills and restart the server"));
        String fix = click("20");
        // Slot 20 runs the fix with nothing to fix: zero issues before and after, and the NPCs are
        // re-synced.
        assertTrue(fix.contains("Issues before: 0 | after: 0") && fix.contains("NPCs re-synced"), fix);

        String toggled = click("16");
        assertTrue(toggled.contains("[LivingRPG] Automatic generation disabled.")
                && toggled.contains("slot 16: GRAY_DYE x1 'Automatic generation: OFF'"), toggled);
        // The toggle is written to config.yml, checked as the npc-generation section having
        // enabled: false on its next line.
        assertTrue(Files.readString(runDir.resolve("plugins/LivingRPG/config.yml"))
                .matches("(?s).*npc-generation:\\n  enabled: false.*"));
    }

    @Test
    void theListTeleportsAndRemovesAndCreateMakesAnNpcOfTheChosenProfession() {
        server.run("Alex: /lrpg test farmer");
        server.run("Alex: /lrpg admin");
        // Slot 14 of the main menu opens the NPC list: one page, with the farmer shown as WHEAT in
        // slot 0.
        String list = click("14");
        assertTrue(list.contains("[inventory open] NPCs (1/1) (54 slots)")
                && list.contains("slot 0: WHEAT x1") && list.contains("Page 1/1 (1 NPCs)"), list);

        // Alex moves away first so the teleport can be seen: afterwards he must be back under x 10
        // and z 10, near the farmer.
        server.run("Alex: tp 40 65 40");
        String teleported = click("0");
        assertTrue(teleported.contains("[inventory closed]") && teleported.contains("Teleported to"), teleported);
        Location at = server.getPlayerExact("Alex").getLocation();
        assertTrue(at.getX() < 10 && at.getZ() < 10, at.toString());

        server.run("Alex: /lrpg admin");
        click("14");
        // A right click on an entry asks for confirmation instead of removing.
        assertTrue(click("0 right").contains("[inventory open] Remove this NPC?"));
        // Slot 15 answers no and goes back to the list with nothing removed.
        assertTrue(click("15").contains("[inventory open] NPCs (1/1)"));
        click("0 right");
        // Slot 11 answers yes: the list reopens on its page and now counts 0 NPCs.
        String removed = click("11");
        assertTrue(removed.contains("NPC removed:") && removed.contains("[inventory open] NPCs (1/1)")
                && removed.contains("Page 1/1 (0 NPCs)"), removed);
        assertEquals(0, villagers());

        // Slot 49 leaves the list, so slot 10 below is pressed on the main menu, where it opens
        // Create.
        click("49");
        String create = click("10");
        assertTrue(create.contains("[inventory open] Create NPC (27 slots)") && create.contains("slot 9: WHEAT")
                && create.contains("slot 14: IRON_PICKAXE") && create.contains("slot 26: BARRIER"), create);
        // Creation is not finished within the click's tick, so ticks are run until "NPC created:"
        // appears; slot 14 is the IRON_PICKAXE, which makes a Miner.
        String created = StandIn.tickUntil(server, click("14"), "NPC created:", 400, 5);
        assertTrue(created.contains("(Miner)"), created);
        assertEquals(1, villagers());
    }

    @Test
    void questTestsSpawnAndClearMobsAndClearAllRemovesEveryNpc() {
        server.run("Alex: /lrpg test farmer");
        server.run("Alex: /lrpg admin");
        // Slot 24 of the main menu opens the quest tests screen.
        assertTrue(click("24").contains("[inventory open] Quest tests (54 slots)"));
        String wave = click("28");
        // Slot 28 spawns a Zombie wave and keeps the screen open for the next click.
        assertTrue(wave.contains("Test wave created: Zombie.") && wave.contains("[inventory open] Quest tests"), wave);
        assertTrue(count("ZOMBIE") > 0);
        // Slot 49 removes the test mobs, after which no ZOMBIE may remain.
        String cleared = click("49");
        assertTrue(cleared.contains("Test mobs removed: "), cleared);
        assertEquals(0, count("ZOMBIE"));

        // Slot 53 goes back to the main menu, where slot 26 is the clear-all button.
        assertTrue(click("53").contains("[inventory open] LivingRPG Admin"));
        String confirm = click("26");
        assertTrue(confirm.contains("[inventory open] Remove ALL NPCs?") && confirm.contains("Removes all 1 LivingRPG NPCs"), confirm);
        // Answering no with slot 15 returns to the main menu and leaves the one villager in place.
        assertTrue(click("15").contains("[inventory open] LivingRPG Admin"));
        assertEquals(1, villagers());
        click("26");
        String done = click("11");
        assertTrue(done.contains("Clear complete: 1 NPCs removed"), done);
        assertEquals(0, villagers());
    }

    @Test
    void theMenuIsRefusedToTheConsoleAndToPlayersWithoutTheNodes() {
        // The console is refused, with the message in Spanish.
        assertTrue(run("lrpg admin").contains("Este comando solo se puede usar dentro del juego."));
        server.run("join Bea");
        // Bea holds no livingrpg.admin and is refused in Spanish, while Alex's messages below come
        // in English.
        assertTrue(run("Bea: /lrpg admin").contains("[to Bea] [LivingRPG] No tienes permiso."));

        server.run("Alex: /lrpg test farmer");
        // Denying only livingrpg.admin.clear leaves the menu open to Alex but refuses the
        // clear-all button.
        server.run("perm Alex livingrpg.admin.clear false");
        server.run("Alex: /lrpg admin");
        String refused = click("26");
        // The refused button sends a message and opens no confirm screen.
        assertTrue(refused.contains("You do not have permission.") && !refused.contains("[inventory open]"), refused);

        // The main node is taken away while the menu is still open.
        server.run("perm Alex livingrpg.admin false");
        // Without a tick, the click alone already closes the menu.
        String closed = run("Alex: slot 14");
        assertTrue(closed.contains("[inventory closed]"), closed);
        // No menu opens on the following ticks, and the farmer is still there, so slot 14 did
        // nothing.
        assertFalse(StandIn.text(server.tick(2)).contains("[inventory open]"));
        assertEquals(1, villagers());
    }
}
