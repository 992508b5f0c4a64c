/*
 * Checks the backup rules that /lrpg db backup and prune rest on: names built from the stamp and a
 * cleaned reason, a counter on a name already taken, and pruning to the limit while other files
 * in the folder are left alone.
 */
package com.jaldevik.livingrpg.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseBackupsTest {

    @TempDir
    Path dataFolder;

    @Test
    void backupsAreNamedByReasonAndPrunedToTheLimit() throws Exception {
        // The database lives in the temp folder, so every backup, and the folder that holds them,
        // is made fresh for each run.
        File database = dataFolder.resolve("livingrpg.db").toFile();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
             Statement statement = connection.createStatement()) {
            // One table with a row gives the copy real content, which the length check on the
            // first backup relies on.
            statement.execute("CREATE TABLE npcs (id TEXT)");
            statement.execute("INSERT INTO npcs VALUES ('a')");
            // A file in the backup folder that is not one of its backups; it must survive the
            // pruning below.
            Path unrelated = Files.createDirectories(DatabaseBackups.folder(dataFolder.toFile()).toPath())
                    .resolve("notes.db");
            Files.writeString(unrelated, "keep");

            File first = DatabaseBackups.backup(connection, database, dataFolder.toFile(), "Pre Update!", 2, null);
            // The reason "Pre Update!" is lower-cased, and both the space and the "!" become
            // dashes, giving "pre-update-" after the 8-digit date and 6-digit time.
            assertTrue(first.getName().matches("livingrpg-\\d{8}-\\d{6}-pre-update-\\.db"), first.getName());
            assertTrue(first.length() > 0);

            File second = DatabaseBackups.backup(connection, database, dataFolder.toFile(), "Pre Update!", 2, null);
            // A null reason leaves the name as the stamp alone; the optional number covers a third
            // backup made in the same second.
            File third = DatabaseBackups.backup(connection, database, dataFolder.toFile(), null, 2, null);
            assertTrue(third.getName().matches("livingrpg-\\d{8}-\\d{6}(-\\d+)?\\.db"), third.getName());

            List<File> kept = DatabaseBackups.list(dataFolder.toFile());
            // Three backups with a limit of 2 leave two, and the newest is among them.
            assertEquals(2, kept.size());
            assertTrue(kept.contains(third));
            assertTrue(Files.exists(unrelated));
            // The first 25 characters are "livingrpg-" plus the date, the dash and the time. When
            // the second backup shares that stamp with the first, it gets a "-2" counter instead
            // of reusing the name.
            if (second.getName().startsWith(first.getName().substring(0, 25))) {
                assertTrue(second.getName().endsWith("-2.db"), second.getName());
            }
        }
    }
}
