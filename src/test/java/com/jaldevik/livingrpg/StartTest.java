/*
 * The start and the player's side of the stand-in server with the plugin: it enables, answers
 * lrpg status at the console, keeps its database and config across a restart, and an op player
 * can make a test NPC, talk to it and use the admin menu.
 */
package com.jaldevik.livingrpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * JUnit gives each test method a new empty runDir, so the first test restarts the server on the
 * same folder while the second starts from nothing.
 */
class StartTest {

    @TempDir
    Path runDir;

    /**
     * The first start writes config.yml and the database; the second start must find the farmer
     * made before the stop and leave config.yml exactly as it was, with no config.yml.bak copy
     * beside it.
     */
    @Test
    void enablesAndKeepsItsDatabaseAndConfigAcrossARestart() throws Exception {
        StandInServer server = StandIn.start(runDir);
        String config;
        // Each stop sits in a finally block, so a failed assertion still shuts the server down
        // before the next start or test.
        try {
            String status = StandIn.text(server.run("lrpg status"));
            assertTrue(status.contains("1.0.0") && status.contains("NPCs: 0"), status);
            server.run("join Alex op");
            server.run("Alex: /lrpg test farmer");
            // The file is read after the plugin has written it, so it can be compared byte for
            // byte with the file after the restart.
            config = Files.readString(runDir.resolve("plugins/LivingRPG/config.yml"));
        } finally {
            server.stop();
        }

        server = StandIn.start(runDir);
        try {
            String status = StandIn.text(server.run("lrpg status"));
            // One NPC means the farmer made in the first run was saved and loaded again.
            assertTrue(status.contains("NPCs: 1"), status);
            assertEquals(config, Files.readString(runDir.resolve("plugins/LivingRPG/config.yml")));
            try (Stream<Path> files = Files.list(runDir.resolve("plugins/LivingRPG"))) {
                assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("config.yml.bak")));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void anOpPlayerTalksToATestNpcAndUsesTheAdminMenu() {
        // Alex joins as op and switched to English, so every reply below is matched in English.
        StandInServer server = StandIn.startWithAlex(runDir);
        try {
            assertTrue(StandIn.text(server.run("Alex: /lrpg test farmer")).contains("Test NPC created"));

            String greeting = StandIn.text(server.run("Alex: click villager"));
            assertTrue(greeting.contains("You are talking to") && greeting.contains("/lrpg dialog"), greeting);

            server.run("Alex: say hello there");
            // The NPC answers on later ticks, so the reply is read from the two ticks after the
            // chat line, not from the say itself.
            String reply = StandIn.text(server.tick(2));
            // (?s) lets .* cross line breaks; any named speaker may answer, as long as the line is
            // sent to Alex.
            assertTrue(reply.matches("(?s).*\\[to Alex] \\w+: .+"), reply);

            String menu = StandIn.text(server.run("Alex: /lrpg admin"));
            assertTrue(menu.contains("[inventory open] LivingRPG Admin") && menu.contains("slot 14: BOOK"), menu);
            String list = StandIn.text(server.run("Alex: slot 14"));
            // The inventory behind slot 14 may open at once or within the next two ticks, so both
            // outputs are checked.
            assertTrue(server.tick(2).stream().anyMatch(line -> line.contains("[inventory open]"))
                    || list.contains("[inventory open]"), list);
        } finally {
            server.stop();
        }
    }
}
