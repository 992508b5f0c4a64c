/*
 * Writes timestamped copies of the SQLite database into a backups subfolder of the data folder and
 * keeps only a limited number of them. backup picks a free file name through uniqueTarget and
 * tries VACUUM INTO. If that fails, it removes any partial output, checkpoints the WAL and copies
 * the raw database file instead. It then calls prune, which reuses list's newest-first order to
 * delete everything past the limit. Only file names matching BACKUP_NAME are listed or pruned, so
 * other files in the folder are left alone.
 */
package com.jaldevik.livingrpg.persistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/** Manages SQLite backup files under the {@code backups} folder. */
public final class DatabaseBackups {
    public static final String FOLDER = "backups";
    /**
     * Matches exactly the names uniqueTarget builds: the stamp, an optional cleaned reason, then
     * an optional collision counter.
     */
    private static final Pattern BACKUP_NAME = Pattern.compile(
            "livingrpg-\\d{8}-\\d{6}(-[a-z0-9-]+)?(-\\d+)?\\.db");
    /**
     * Applied after lowercasing, so every character outside a-z, 0-9 and hyphen becomes a hyphen
     * and the result always fits BACKUP_NAME's reason group.
     */
    private static final Pattern REASON = Pattern.compile("[^a-z0-9-]");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private DatabaseBackups() {
    }

    public static File folder(File dataFolder) {
        return new File(dataFolder, FOLDER);
    }

    /** Writes a backup via VACUUM INTO, falling back to a file copy, then prunes old backups best-effort. */
    public static File backup(Connection connection, File database, File dataFolder, String reason,
                              int maximumBackups, Logger log) throws SQLException {
        File directory = folder(dataFolder);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new SQLException("Could not create backup folder " + directory.getAbsolutePath());
        }
        File target = uniqueTarget(directory, reason);
        try (Statement statement = connection.createStatement()) {
            // Single quotes in the path are doubled so that a folder name containing an apostrophe
            // still forms a valid SQL string literal.
            statement.execute("VACUUM INTO '" + target.getAbsolutePath().replace("'", "''") + "'");
        } catch (SQLException primary) {
            // A failed VACUUM INTO can leave a partial file behind. If that file cannot be
            // removed, the original failure becomes the cause.
            if (target.exists() && !target.delete()) {
                throw new SQLException("Could not remove a partial backup " + target.getName(), primary);
            }
            // Flush the WAL into the main file before copying it.
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA wal_checkpoint(FULL)");
            } catch (SQLException ignored) {
                // Best effort; the copy proceeds regardless.
            }
            try {
                // REPLACE_EXISTING lets the copy overwrite the target name even if something still
                // occupies it.
                Files.copy(database.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyFailure) {
                // The VACUUM failure is the cause and the copy failure is suppressed, so both
                // errors reach the caller.
                SQLException wrapped = new SQLException(
                        "Could not back up the database: " + copyFailure.getMessage(), primary);
                wrapped.addSuppressed(copyFailure);
                throw wrapped;
            }
        }
        // Runs only after a successful write, so the new backup counts toward maximumBackups.
        prune(directory, maximumBackups, log);
        return target;
    }

    /** Backups sorted newest first, ties broken by name. */
    public static List<File> list(File dataFolder) {
        File[] files = folder(dataFolder).listFiles((directory, name) -> BACKUP_NAME.matcher(name).matches());
        // listFiles returns null when the folder is missing or unreadable, which is reported as no
        // backups.
        if (files == null) {
            return List.of();
        }
        List<File> result = new ArrayList<>(Arrays.asList(files));
        // reversed() flips the whole comparator, so newer files come first and files with equal
        // timestamps appear in descending name order.
        result.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        return result;
    }

    private static File uniqueTarget(File directory, String reason) {
        // A null reason adds no suffix. For example, "Pre Update" becomes "pre-update".
        String cleanReason = reason == null ? ""
                : REASON.matcher(reason.toLowerCase(java.util.Locale.ROOT)).replaceAll("-");
        String base = "livingrpg-" + LocalDateTime.now().format(STAMP)
                + (cleanReason.isBlank() ? "" : "-" + cleanReason);
        File target = new File(directory, base + ".db");
        int attempt = 2;
        // If the stamped name is taken, suffixes -2, -3 and so on are tried, stopping after -999.
        while (target.exists() && attempt < 1000) {
            target = new File(directory, base + "-" + attempt + ".db");
            attempt++;
        }
        return target;
    }

    private static void prune(File directory, int maximumBackups, Logger log) {
        // Zero or a negative limit turns pruning off.
        if (maximumBackups <= 0) {
            return;
        }
        // list expects the data folder, so the parent of the backups directory is passed back to
        // it.
        List<File> backups = list(directory.getParentFile());
        // Everything from index maximumBackups onward is older than the kept ones. For example, a
        // limit of 5 with 7 backups deletes indexes 5 and 6. Delete failures are only logged.
        for (int index = maximumBackups; index < backups.size(); index++) {
            File stale = backups.get(index);
            if (!stale.delete() && log != null) {
                log.warning("Could not delete old database backup " + stale.getName());
            }
        }
    }
}
