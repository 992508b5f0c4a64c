/*
 * /lrpg db through the plugin in the stand-in server: backup kept to database.backups-to-keep,
 * stats, and prune that needs a fresh preview, takes a backup first and then deletes only the rows
 * of NPCs that no longer exist; with the busy and permission refusals.
 */
package com.jaldevik.livingrpg.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Each test starts a server in its own runDir with English replies; dataFolder points at the
 * plugin's folder under it.
 */
class DatabaseCommandsTest {

    /**
     * Captures the backup file name printed after backups/, for example a name ending in
     * -pre-prune.db after a prune.
     */
    private static final Pattern SAVED = Pattern.compile("backups/(livingrpg-[\\w-]+\\.db)");

    @TempDir
    Path runDir;

    private StandInServer server;
    private Path dataFolder;

    @BeforeEach
    void start() {
        server = StandIn.start(runDir);
        dataFolder = runDir.resolve("plugins/LivingRPG");
        server.run("lrpg lang global en");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    /** Runs a line and ticks until the expected text was printed (the work runs off the main thread). */
    private String runUntil(String line, String expected) {
        // Backups, stats and prune finish off the main thread, so this ticks one tick at a time,
        // up to 300 times, and fails if the text never shows.
        String seen = StandIn.tickUntil(server, run(line), expected, 300, 1);
        assertTrue(seen.contains(expected), seen);
        return seen;
    }

    @Test
    void backupsAreKeptToTheConfiguredNumberAndStatsShowThem() throws Exception {
        // Lowering the limit to 2 and reloading means only the two newest of the three backups
        // below should remain.
        StandIn.config(server, runDir, "backups-to-keep: 10", "backups-to-keep: 2");

        String first = run("lrpg db backup");
        assertTrue(first.contains("Backing up the database..."), first);
        // The first backup still holds the maintenance lock until its result is back on the main thread.
        assertTrue(run("lrpg db copia").contains("A backup or cleanup is already running."));
        String last = null;
        for (int i = 0; i < 3; i++) {
            // The first pass only ticks, letting the backup started above finish; the next two
            // passes start new backups, three in all.
            String done = i == 0 ? runUntil("tick 1", "Backup saved") : runUntil("lrpg db backup", "Backup saved");
            Matcher saved = SAVED.matcher(done);
            assertTrue(saved.find(), done);
            last = saved.group(1);
        }
        List<String> kept = backups();
        // With three backups made and a limit of 2, exactly two files stay, and the newest is one
        // of them.
        assertEquals(2, kept.size(), kept.toString());
        assertTrue(kept.contains(last), kept.toString());

        server.run("join Alex op");
        // Stats also finish off the main thread, so the lines are collected until the backup line
        // appears.
        String stats = runUntil("Alex: /lrpg db stats", "Backups:");
        // No player has chosen a language, so player_settings is empty; the latest backup named
        // must be the last one saved.
        assertTrue(stats.contains("--- LivingRPG database ---") && stats.contains("Mode: WAL | Schema: 3/3")
                && stats.contains("player_settings=0") && stats.contains("Orphans: none")
                && stats.contains("Backups: 2 | Latest: " + last), stats);

        server.run("join Bea");
        // bd is accepted for db, yet Bea still lacks the permission.
        assertTrue(run("Bea: /lrpg bd stats").contains("You do not have permission."));
        // vacuum is not a db action, so the usage line is printed.
        assertTrue(run("lrpg db vacuum").contains("Usage: /lrpg db <backup|stats|prune [confirm]>"));
    }

    @Test
    void pruneNeedsAPreviewThenBacksUpAndDeletesOnlyOrphans() throws Exception {
        server.run("join Alex op");
        // A confirm with no preview before it must be refused.
        assertTrue(run("Alex: /lrpg db prune confirm").contains("There is no cleanup waiting for confirmation"));
        // limpiar runs the preview on the empty database, which finds nothing to clean.
        runUntil("Alex: /lrpg db limpiar", "There is no orphaned data to clean up.");

        server.run("Alex: /lrpg test farmer");
        // The only row in npcs belongs to the farmer just made.
        String liveNpc = query("SELECT id FROM npcs").get(0);
        String gone = UUID.randomUUID().toString();
        String player = server.getPlayerExact("Alex").getUniqueId().toString();
        try (Connection connection = StandIn.database(runDir); Statement statement = connection.createStatement()) {
            // Three memories point at an NPC id that does not exist and one at the live farmer;
            // only the first three count as orphans.
            for (String npc : new String[] {gone, gone, gone, liveNpc}) {
                statement.executeUpdate("INSERT INTO memories (npc_id, player_id, event_type, description, created_at) "
                        + "VALUES ('" + npc + "', '" + player + "', 'PLAYER_TALKED_TO_NPC', 'hello', 1)");
            }
        }

        String preview = runUntil("Alex: /lrpg db prune", "To confirm, type /lrpg db prune confirm within 60 s.");
        // The preview counts the three orphaned memories, and the row count after it shows it
        // deleted nothing.
        assertTrue(preview.contains("The cleanup would delete:") && preview.contains("3 memories and 0 relationships"), preview);
        assertEquals(4, query("SELECT id FROM memories").size());

        String done = runUntil("Alex: /lrpg db prune confirm", "Deleted:");
        // Confirming takes a backup before deleting and reports both steps.
        assertTrue(done.contains("Making a backup before cleaning up...") && done.contains("Cleanup done. Backup taken before: backups/")
                && done.contains("Deleted: 3 memories, 0 relationships"), done);
        // Only the live farmer's memory survives the prune.
        assertEquals(List.of(liveNpc), query("SELECT npc_id FROM memories"));
        Matcher saved = SAVED.matcher(done);
        // The backup taken before a prune has a name ending in -pre-prune.db.
        assertTrue(saved.find() && saved.group(1).endsWith("-pre-prune.db"), done);
        try (Connection backup = DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve("backups").resolve(saved.group(1)));
             Statement statement = backup.createStatement();
             ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM memories")) {
            // The backup was made before deleting, so it still holds all four memories.
            assertEquals(4, rows.getInt(1));
        }

        // The confirmation is used up.
        assertTrue(run("Alex: /lrpg db prune confirm").contains("There is no cleanup waiting for confirmation"));
    }

    /**
     * Names of the files in the backups folder, without their paths.
     */
    private List<String> backups() throws Exception {
        try (Stream<Path> files = Files.list(dataFolder.resolve("backups"))) {
            return files.map(file -> file.getFileName().toString()).toList();
        }
    }

    /**
     * Runs a query on the plugin's database and returns the first column of every row as text, in
     * the order read.
     */
    private List<String> query(String sql) throws Exception {
        try (Connection connection = StandIn.database(runDir); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            List<String> values = new java.util.ArrayList<>();
            while (rows.next()) {
                values.add(rows.getString(1));
            }
            return values;
        }
    }
}
