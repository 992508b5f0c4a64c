/*
 * The admin chat commands through the plugin in the stand-in server: status, doctor and debug,
 * perf, reload and its refusal of a broken config.yml, and repair, each with the permission or
 * sender it needs.
 */
package com.jaldevik.livingrpg.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Each test gets a fresh server in its own runDir, switched to English before the test body runs.
 */
class AdminCommandsTest {

    @TempDir
    Path runDir;

    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.start(runDir);
        // The console's global switch writes language: en to config.yml, which the reload test
        // later edits to es.
        server.run("lrpg lang global en");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Runs one console or player line and joins its printed lines for contains checks.
     */
    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    @Test
    void statusDoctorAndDebugReportThePluginsHealth() throws Exception {
        server.run("join Alex op");
        server.run("Alex: /lrpg test farmer");

        // estado is accepted for status; the counts come from the single farmer Alex made.
        String status = run("lrpg estado");
        assertTrue(status.contains("[LivingRPG] Status") && status.contains("Version: 1.0.0")
                && status.contains("NPCs: 1 | Loaded entities: 1 | Quests: 0")
                && status.contains("Doctor: everything looks fine in loaded chunks."), status);

        String doctor = run("Alex: /lrpg doctor");
        assertTrue(doctor.contains("[LivingRPG Doctor] Diagnosis")
                && doctor.contains("NPCs: 1 in memory, 1 saved, 1 entities in the world")
                && doctor.contains("Orphans: 0 | Duplicates: 0 | Missing loaded entity: 0")
                && doctor.contains("Everything looks fine in loaded chunks."), doctor);
        // The orphaned-data line can arrive after the command returns, so up to 300 single ticks
        // are spent waiting for it to reach Alex.
        if (!doctor.contains("Orphaned data: none")) {
            assertTrue(StandIn.tickUntil(server, "", "Orphaned data: none", 300, 1).contains("[to Alex] Orphaned data: none"));
        }

        assertTrue(run("lrpg debug").contains("[LivingRPG] NPCs: 1 | Quests: 0"));

        server.run("join Bea");
        // Bea joins without op, so each of these subcommands must refuse her.
        for (String command : new String[] {"status", "health", "debug", "perf"}) {
            assertTrue(run("Bea: /lrpg " + command).contains("[to Bea] [LivingRPG] You do not have permission."), command);
        }
    }

    @Test
    void perfListsTheSubsystemsThatTookTickTime() {
        server.run("join Alex op");
        server.run("Alex: /lrpg test farmer");
        // A hundred ticks give the subsystems time to be measured before the report.
        server.tick(100);
        String perf = run("Alex: /lrpg rendimiento");
        // The regex requires a load figure, a one-minute average and peak in ms and a count for
        // the conversations subsystem.
        assertTrue(perf.contains("LivingRPG performance (queued builds: 0)")
                && perf.matches("(?s).*\\[to Alex] conversations: load [\\d.]+ \\| 1 min: avg [\\d.]+ peak [\\d.]+ ms \\(\\d+\\).*")
                && perf.contains("A tick lasts 50 ms."), perf);
        assertTrue(perf.contains("event:"), "event handlers are timed: " + perf);
    }

    @Test
    void reloadAppliesTheFileAndRefusesABrokenOne() throws Exception {
        Path config = runDir.resolve("plugins/LivingRPG/config.yml");
        // Swapping the language in the file and reloading proves the reload reads the file: the
        // answer comes back in Spanish.
        Files.writeString(config, Files.readString(config).replace("language: en", "language: es"));
        String reloaded = run("lrpg reload");
        assertTrue(reloaded.contains("Configuración recargada."), reloaded);

        // An unclosed quoted string and an unclosed list make the YAML unreadable, so the reload
        // must refuse it.
        Files.writeString(config, "settings:\n  language: \"en\n  broken: [\n", StandardOpenOption.APPEND);
        String refused = run("lrpg reload");
        assertTrue(refused.contains("config.yml tiene errores de formato y no se ha tocado")
                && !refused.contains("recargada"), refused);
        // The running configuration is kept: replies stay in Spanish.
        assertTrue(run("lrpg debug").contains("NPCs: 0 | Misiones: 0"));

        server.run("join Bea");
        // Bea has no admin rights, and the refusal is in Spanish because the earlier reload
        // applied es.
        assertTrue(run("Bea: /lrpg reload").contains("No tienes permiso."));
    }

    @Test
    void repairMendsDamagedGearOfTheSenderOrANamedPlayer() {
        server.run("join Alex op");
        server.run("join Bea");
        server.run("Alex: give iron_pickaxe");
        server.run("Alex: give iron_sword");
        server.run("Alex: give bread 5");
        // Each block broken with the pickaxe in hand costs it one point, giving 3 of 250 damage.
        for (int x = 1; x <= 3; x++) server.run("Alex: break " + x + " 64 5");
        assertTrue(run("Alex: inv").contains("slot 0: IRON_PICKAXE x1 damage 3/250"));

        // Only the pickaxe is damaged, so reparar repairs exactly 1 item.
        assertTrue(run("Alex: /lrpg reparar").contains("[to Alex] [LivingRPG] Repaired 1 item(s) for Alex."));
        String whole = run("Alex: inv");
        // The newline right after x1 shows no damage suffix follows on either line.
        assertTrue(whole.contains("slot 0: IRON_PICKAXE x1\n") && whole.contains("slot 1: IRON_SWORD x1\n"), whole);

        server.run("spawn pig 3 65 3");
        server.run("Bea: give iron_sword");
        server.run("Bea: give iron_pickaxe");
        // Hitting the pig wears the sword held in slot 0; hold 1 then selects the pickaxe so the
        // break wears it, making 2 damaged items.
        server.run("Bea: hit pig");
        server.run("Bea: hold 1");
        server.run("Bea: break 4 64 5");
        String other = run("Alex: /lrpg repair Bea");
        assertTrue(other.contains("[to Alex] [LivingRPG] Repaired 2 item(s) for Bea.")
                && other.contains("[to Bea] [LivingRPG] An admin repaired your damaged items."), other);
        assertFalse(run("Bea: inv").contains("damage"));

        // The console has no inventory of its own, so repair without a name only prints the usage.
        assertTrue(run("lrpg repair").contains("Usage: /lrpg repair <player>"));
        assertTrue(run("lrpg repair Nobody").contains("Player not found or offline."));
        server.run("Bea: break 5 64 5");
        // Without op, Bea is refused; the unchanged 1/250 damage below shows the refused command
        // repaired nothing.
        assertTrue(run("Bea: /lrpg repair").contains("You do not have permission."));
        assertTrue(run("Bea: inv").contains("slot 1: IRON_PICKAXE x1 damage 1/250"));
    }
}
