/*
 * Handles the /lrpg db subcommands, sending backup, stats and a two-step prune to their handlers
 * and offering tab completion. All SQL runs through read. On WAL stores it runs on an async task
 * with its own connection and passes the result back to the main thread. Otherwise it runs inline
 * on the shared connection. Backup and prune take the busy flag through claim, and every success,
 * failure and scheduling-failure path clears it again. Prune must be previewed first: the preview
 * stores a per-sender deadline, and confirm uses up that deadline, takes a backup, and only then
 * deletes.
 */
package com.jaldevik.livingrpg.command;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.persistence.DatabaseBackups;
import com.jaldevik.livingrpg.persistence.DatabaseMaintenance;
import com.jaldevik.livingrpg.persistence.DatabaseManager;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.util.PluginDiagnostics;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /lrpg db — database administration.
 *
 * backup: copies the database into backups/
 * stats:  health snapshot: table row counts, the orphan census, WAL state, size
 * prune:  the destructive cleanup behind a confirm with a timed token AND an
 *         automatic pre-cleanup backup
 *
 * On WAL stores every off-thread job opens its own connection (SQLite allows
 * any number of readers under WAL).
 */
public final class DatabaseCommands {

    /** Pruning needs a fresh preview within this window before it may execute. */
    private static final long PRUNE_CONFIRM_MILLIS = 60_000L;

    private final LivingRPGPlugin plugin;
    private final LanguageService languageService;
    private final RelationshipManager relationshipManager;

    /**
     * Keyed by key(sender). The value is an absolute deadline in epoch milliseconds, not a start
     * time.
     */
    private final Map<String, Long> pendingPrunes = new ConcurrentHashMap<>();
    /** Heavy maintenance (backup, prune) never overlaps itself. */
    private volatile boolean busy;

    public DatabaseCommands(
            LivingRPGPlugin plugin,
            LanguageService languageService,
            RelationshipManager relationshipManager
    ) {
        this.plugin = plugin;
        this.languageService = languageService;
        this.relationshipManager = relationshipManager;
    }

    public void handle(CommandSender sender, String[] args) {
        // No argument becomes "", which falls through to the usage message. Lowercasing with
        // Locale.ROOT makes "BACKUP" and "backup" match the same case.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "backup", "copia" -> backup(sender);
            case "stats", "estadisticas", "info" -> stats(sender);
            case "prune", "limpiar" -> {
                // With no second argument, or any word other than confirm, the preview runs again
                // and re-arms the deadline.
                if (args.length >= 2 && "confirm".equalsIgnoreCase(args[1])) {
                    pruneConfirm(sender);
                } else {
                    prunePreview(sender);
                }
            }
            default -> sender.sendMessage(languageService.text(sender, "cmd_usage",
                    "usage", "/lrpg db <backup|stats|prune [confirm]>"));
        }
    }

    /**
     * Only the English subcommand names are suggested, and the confirm suggestion only follows
     * "prune", not its alias.
     */
    public List<String> tab(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return filter(args[0], List.of("backup", "stats", "prune"));
        }
        if (args.length == 2 && "prune".equalsIgnoreCase(args[0])) {
            return filter(args[1], List.of("confirm"));
        }
        return List.of();
    }

    /** One-line orphan census for the doctor. */
    public void sendDoctorLine(CommandSender viewer) {
        // On WAL stores this line arrives on a later tick through the scheduler, so it can print
        // after the rest of the doctor output.
        read(DatabaseMaintenance::countOrphans, report -> {
            if (report.isEmpty()) {
                viewer.sendMessage(languageService.text(viewer, "diag_db_orphans_none"));
            } else {
                viewer.sendMessage(orphanLine(viewer, "diag_db_orphans", report));
            }
        }, exception -> {
            // best-effort line; the doctor keeps going
        });
    }

    // ---- backup ------------------------------------------------------------

    private void backup(CommandSender sender) {
        // If the manager is null, read calls the error callback without running the lambda, so
        // busy is still released.
        DatabaseManager database = plugin.databaseManager();
        if (!claim(sender)) {
            return;
        }
        send(sender, "db_backup_start");
        read(connection -> DatabaseBackups.backup(connection, database.databaseFile(),
                        plugin.getDataFolder(), "manual", database.backupsToKeep(), plugin.getLogger()),
                file -> {
                    // Cleared inside the callback so the flag stays set until the result has been
                    // reported on the main thread.
                    busy = false;
                    send(sender, "db_backup_done",
                            "file", "backups/" + file.getName(),
                            "size", PluginDiagnostics.formatBytes(file.length()));
                },
                exception -> {
                    busy = false;
                    plugin.getLogger().warning("Database backup failed: " + exception.getMessage());
                    send(sender, "db_backup_failed", "error", String.valueOf(exception.getMessage()));
                });
    }

    // ---- stats --------------------------------------------------------------

    private void stats(CommandSender sender) {
        DatabaseManager database = plugin.databaseManager();
        read(connection -> new Stats(
                        DatabaseMaintenance.tableCounts(connection),
                        DatabaseMaintenance.countOrphans(connection)),
                stats -> {
                    var file = database.databaseFile();
                    // The WAL sidecar sits beside the database file, named after it with "-wal"
                    // appended. If it is missing or there is no database file, its size shows as 0
                    // bytes.
                    var wal = file == null ? null : new java.io.File(file.getParentFile(), file.getName() + "-wal");
                    send(sender, "db_stats_header");
                    sender.sendMessage(languageService.text(sender, "db_stats_file",
                            "size", PluginDiagnostics.formatBytes(file == null ? 0L : file.length()),
                            "wal", PluginDiagnostics.formatBytes(wal == null || !wal.isFile() ? 0L : wal.length()),
                            "mode", database.walMode() ? "WAL" : "DELETE",
                            "version", database.schemaVersion(),
                            "latest", database.latestSchemaVersion()));
                    List<String> rows = new ArrayList<>();
                    for (DatabaseMaintenance.TableCount entry : stats.tables()) {
                        // Each entry is rendered as name=count in the colour codes the language
                        // text expects.
                        rows.add(entry.table() + "&8=&f" + entry.rows());
                    }
                    sender.sendMessage(languageService.text(sender, "db_stats_tables", "list", String.join("&7, &f", rows)));
                    sender.sendMessage(stats.orphans().isEmpty()
                            ? languageService.text(sender, "db_stats_orphans_none")
                            : orphanLine(sender, "db_stats_orphans", stats.orphans()));
                    // Orphaned quests that are still active get their own line on top of the
                    // general orphan summary.
                    if (stats.orphans().activeQuests() > 0L) {
                        sender.sendMessage(languageService.text(sender, "db_stats_active_orphans",
                                "count", stats.orphans().activeQuests()));
                    }
                    // The first entry in the list is reported as the latest backup.
                    List<java.io.File> backups = DatabaseBackups.list(plugin.getDataFolder());
                    sender.sendMessage(backups.isEmpty()
                            ? languageService.text(sender, "db_stats_backups_none")
                            : languageService.text(sender, "db_stats_backups",
                            "count", backups.size(), "latest", backups.get(0).getName()));
                    if (building()) {
                        sender.sendMessage(languageService.text(sender, "db_building_note"));
                    }
                },
                exception -> send(sender, "db_failed", "error", String.valueOf(exception.getMessage())));
    }

    // ---- prune ---------------------------------------------------------------

    private void prunePreview(CommandSender sender) {
        read(DatabaseMaintenance::countOrphans, report -> {
            // There is nothing to prune only when both the prunable row count and the structure
            // count are zero. Any earlier token is dropped, so a later confirm reports expiry
            // instead of running.
            if (report.prunableRows() == 0L && report.structures() == 0L) {
                pendingPrunes.remove(key(sender));
                send(sender, "db_prune_nothing");
                return;
            }
            // A preview at 1_000_000 ms stores 1_060_000. A confirm at 1_059_999 passes and one at
            // 1_060_001 is refused. Previewing again replaces the deadline.
            pendingPrunes.put(key(sender), System.currentTimeMillis() + PRUNE_CONFIRM_MILLIS);
            send(sender, "db_prune_preview_header");
            sender.sendMessage(orphanLine(sender, "db_prune_preview", report));
            sender.sendMessage(languageService.text(sender, "db_prune_preview_safe"));
            if (building()) {
                sender.sendMessage(languageService.text(sender, "db_building_note"));
            }
            sender.sendMessage(languageService.text(sender, "db_prune_confirm_hint",
                    "command", "/lrpg db prune confirm", "seconds", PRUNE_CONFIRM_MILLIS / 1000L));
        }, exception -> send(sender, "db_failed", "error", String.valueOf(exception.getMessage())));
    }

    private void pruneConfirm(CommandSender sender) {
        // The token is removed, not read, so it is single-use: any confirm, even an expired or
        // busy one, needs a fresh preview.
        Long confirmedUntil = pendingPrunes.remove(key(sender));
        if (confirmedUntil == null || confirmedUntil < System.currentTimeMillis()) {
            send(sender, "db_prune_expired");
            return;
        }
        // The token is already gone at this point, so a sender refused as busy must preview again.
        if (!claim(sender)) {
            return;
        }
        DatabaseManager database = plugin.databaseManager();
        send(sender, "db_prune_backup");
        // The backup runs first, through read and possibly on a secondary connection. Deletion
        // happens only in the success callback, so a failed backup never leads to a prune.
        read(connection -> DatabaseBackups.backup(connection, database.databaseFile(),
                        plugin.getDataFolder(), "pre-prune", database.backupsToKeep(), plugin.getLogger()),
                backupFile -> {
                    try {
                        // While NPC generation is building, prune receives false and the sender is
                        // warned first.
                        boolean notBuilding = !building();
                        if (!notBuilding) {
                            send(sender, "db_prune_building");
                        }
                        DatabaseMaintenance.OrphanReport removed = DatabaseMaintenance.prune(
                                database.connection(), notBuilding);
                        // Called after the deletion so the relationship manager's cache does not
                        // keep serving rows the prune just removed.
                        relationshipManager.invalidateCache();
                        send(sender, "db_prune_done", "file", "backups/" + backupFile.getName());
                        sender.sendMessage(orphanLine(sender, "db_prune_removed", removed));
                        plugin.getLogger().info("Database prune by " + sender.getName() + ": " + removed
                                + " (backup " + backupFile.getName() + ").");
                    } catch (SQLException | RuntimeException exception) {
                        plugin.getLogger().warning("Database prune failed: " + exception.getMessage());
                        send(sender, "db_failed", "error", String.valueOf(exception.getMessage()));
                    } finally {
                        // The finally block releases the maintenance lock even if prune or a
                        // message send throws.
                        busy = false;
                    }
                },
                exception -> {
                    busy = false;
                    plugin.getLogger().warning("Database backup before prune failed: " + exception.getMessage());
                    send(sender, "db_prune_backup_failed", "error", String.valueOf(exception.getMessage()));
                });
    }

    // ---- plumbing -------------------------------------------------------------

    private String orphanLine(CommandSender viewer, String key, DatabaseMaintenance.OrphanReport report) {
        // The cooldowns placeholder adds quest cooldowns and mission blocks into one number.
        return languageService.text(viewer, key,
                "memories", report.memories(),
                "relationships", report.relationships(),
                "quests", report.closedQuests(),
                "cooldowns", report.questCooldowns() + report.missionBlocks(),
                "reputations", report.reputations(),
                "structures", report.structures(),
                "blocks", report.structureBlocks());
    }

    private boolean building() {
        // A missing generation manager counts as not building.
        return plugin.npcGenerationManager() != null && plugin.npcGenerationManager().building();
    }

    private boolean claim(CommandSender sender) {
        // The check-and-set happens under the lock so two callers cannot both see busy as false;
        // volatile alone would not make the pair atomic.
        synchronized (this) {
            if (busy) {
                send(sender, "db_busy");
                return false;
            }
            busy = true;
            return true;
        }
    }

    /**
     * Runs SQL work off the main thread where possible: on WAL the work gets
     * its own connection (any number of readers coexist); otherwise it runs
     * inline on the shared connection. Callbacks land sync.
     */
    private <T> void read(SqlWork<T> work, Consumer<T> onSuccess, Consumer<Exception> onError) {
        // A missing manager fails right away, on the calling thread, with no scheduling.
        DatabaseManager database = plugin.databaseManager();
        if (database == null) {
            onError.accept(new SQLException("Database not available"));
            return;
        }
        // Outside WAL, both the work and the callback run synchronously on the caller's thread.
        // onSuccess is called outside the try, so an exception it throws is not routed to onError.
        if (!database.walMode()) {
            T result;
            try {
                result = work.apply(database.connection());
            } catch (SQLException | RuntimeException exception) {
                onError.accept(exception);
                return;
            }
            onSuccess.accept(result);
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            T result = null;
            Exception failure = null;
            // The secondary connection is closed by try-with-resources before the callback is
            // scheduled, even when the work fails.
            try (Connection connection = database.openSecondaryConnection()) {
                result = work.apply(connection);
            } catch (SQLException | RuntimeException exception) {
                failure = exception;
            }
            // Copies are made so the lambda can capture them, because result and failure are
            // reassigned above.
            T finalResult = result;
            Exception finalFailure = failure;
            try {
                // The callbacks run on the main thread, where sending messages and touching plugin
                // state is expected.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (finalFailure != null) {
                        onError.accept(finalFailure);
                    } else {
                        onSuccess.accept(finalResult);
                    }
                });
            } catch (RuntimeException ignored) {
                // the sync callback cannot be scheduled; release the maintenance lock
                busy = false;
            }
        });
    }

    private void send(CommandSender sender, String key, Object... args) {
        // Every send carries the language prefix. Detail lines sent through sender.sendMessage
        // directly do not.
        sender.sendMessage(languageService.text(sender, "prefix") + languageService.text(sender, key, args));
    }

    private static String key(CommandSender sender) {
        // Players are keyed by UUID, so a renamed player keeps a pending token. Other senders are
        // keyed by "console:" plus their name, so they never share a token with a player.
        return sender instanceof Player player ? player.getUniqueId().toString() : "console:" + sender.getName();
    }

    private static List<String> filter(String prefix, List<String> options) {
        // A null prefix becomes "", which matches every option. Only the typed prefix is
        // lowercased, which works because all options are already lowercase.
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(normalized)) {
                matches.add(option);
            }
        }
        return matches;
    }

    @FunctionalInterface
    private interface SqlWork<T> {

        /**
         * Works like a function on a connection but may throw SQLException, which read catches and
         * passes to onError.
         */
        T apply(Connection connection) throws SQLException;
    }

    /**
     * Holds the table counts and the orphan report so one read call, on one connection, returns
     * both.
     */
    private record Stats(
            List<DatabaseMaintenance.TableCount> tables,
            DatabaseMaintenance.OrphanReport orphans
    ) {
    }

}
