package com.jaldevik.livingrpg.persistence;

import com.jaldevik.livingrpg.LivingRPGPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class DatabaseManager {

    /**
     * Table, column and index names cannot be bound as statement parameters, so every name placed
     * in SQL text must match this pattern: "npcs" or "quest_cooldowns" pass, while "npcs;" or "my
     * table" do not.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final LivingRPGPlugin plugin;
    /**
     * Null until `init` succeeds; this one connection is handed out by `connection()` and used by
     * the migration steps and by the repositories that share it.
     */
    private Connection connection;
    /**
     * Null until `init` runs; `openSecondaryConnection` and `databaseSizeBytes` both depend on it.
     */
    private File databaseFile;

    public DatabaseManager(LivingRPGPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        try {
            // Loading the class registers the SQLite driver with DriverManager so the jdbc:sqlite
            // URL below can be resolved.
            Class.forName("org.sqlite.JDBC");
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            databaseFile = new File(plugin.getDataFolder(), "livingrpg.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            applyPragmas();
            migrate();
        } catch (ClassNotFoundException | SQLException exception) {
            throw new IllegalStateException("Could not initialize LivingRPG SQLite database", exception);
        }
    }

    public Connection connection() {
        return connection;
    }

    public void close() {
        // Calling close before init, or after init threw before connecting, does nothing.
        if (connection == null) {
            return;
        }
        // Fold the WAL back into the main file before shutting down.
        try (Statement statement = connection.createStatement()) {
            // A TRUNCATE checkpoint copies the WAL contents into the main file and resets the WAL
            // to zero length, leaving the main file complete on its own.
            statement.execute("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (SQLException ignored) {
            // Not fatal: we still close the connection below.
        }
        // The close is attempted whether or not the checkpoint worked; a failure here is only
        // logged.
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not close database: " + exception.getMessage());
        }
    }

    /**
     * The first statement group must succeed, and its exception propagates out to `init`. The
     * second group is best effort: if WAL cannot be enabled, startup continues with SQLite's
     * default journal and only a warning is logged.
     */
    private void applyPragmas() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            // A locked database makes statements wait up to 5000 ms before failing with a busy
            // error.
            statement.execute("PRAGMA busy_timeout = 5000");
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode = WAL");
            // `synchronous = NORMAL` is set in the same block as WAL, so it is also skipped if
            // enabling WAL throws.
            statement.execute("PRAGMA synchronous = NORMAL");
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not enable SQLite WAL mode, using the default journal: " + exception.getMessage());
        }
    }

    /**
     * The ordered schema migrations. PRAGMA user_version records how many of these have already
     * been applied, so every migration runs once. Migrations must be idempotent anyway because
     * databases created before versioning start at version 0 and replay.
     * Append to the END of this list when you add a migration -- never reorder or edit an applied one.
     *
     * v1: the base schema (tables and added columns).
     * v2: indexes.
     * v3: NPC respawn column.
     */
    private List<MigrationStep> migrationSteps() {
        // A step's position fixes its version number: the step at index i is version i + 1, so
        // createBaseSchema is v1, createIndexes is v2, and addNpcRespawn is v3.
        List<MigrationStep> steps = new ArrayList<>();
        steps.add(this::createBaseSchema);
        steps.add(this::createIndexes);
        steps.add(this::addNpcRespawn);
        return steps;
    }

    /** The schema version this build expects (the number of migrations). */
    public int latestSchemaVersion() {
        // This builds the step list and counts it, so it returns 3 while three steps are
        // registered.
        return migrationSteps().size();
    }

    /** The schema version found in the database (0 = pristine / not yet versioned), or -1 on error. */
    public int schemaVersion() {
        // A missing connection is reported as -1, the same value used for a read error.
        if (connection == null) {
            return -1;
        }
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA user_version")) {
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException exception) {
            return -1;
        }
    }

    /**
     * Applies every migration the database has not seen yet, in order, marking the new schema
     * version after each one succeeds. A failure rolls back that step and aborts the rest.
     */
    private void migrate() throws SQLException {
        List<MigrationStep> steps = migrationSteps();
        // A read error (-1) is clamped to 0, so every step then runs again; this is one reason the
        // steps have to tolerate replay.
        int current = Math.max(0, schemaVersion());
        // A version above the known step count means nothing is applied. The method returns
        // without error, so `init` still succeeds.
        if (current > steps.size()) {
            plugin.getLogger().warning("livingrpg.db has schema version " + current
                    + " but this LivingRPG build only knows " + steps.size()
                    + ". Was the plugin downgraded? Data is left untouched.");
            return;
        }
        if (current < steps.size()) {
            // A backup is attempted only when at least one step is actually pending.
            backupBeforeMigration(current);
        }
        // Worked example: stored version 1 and three steps runs version 2 (steps index 1) and then
        // version 3 (steps index 2).
        for (int version = current + 1; version <= steps.size(); version++) {
            boolean autoCommit = connection.getAutoCommit();
            // Each step runs in its own transaction, so its DDL and the `user_version` bump commit
            // or roll back together.
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                steps.get(version - 1).apply(statement);
                statement.execute("PRAGMA user_version = " + version);
                connection.commit();
            } catch (SQLException exception) {
                // The rollback discards this step's changes and its version bump, so the stored
                // version still names the last completed step. The rethrow stops the remaining
                // steps, and `init` turns it into an IllegalStateException.
                connection.rollback();
                throw new SQLException("LivingRPG database migration to version " + version
                        + " failed: " + exception.getMessage(), exception);
            } finally {
                // The caller's auto-commit mode is restored on both success and failure.
                connection.setAutoCommit(autoCommit);
            }
            // Reaching version 1 is not logged.
            if (version > 1) {
                plugin.getLogger().info("LivingRPG database migrated to schema version " + version + ".");
            }
        }
    }

    /** v1: the base schema (tables and added columns). */
    private void createBaseSchema(Statement statement) throws SQLException {
                // Every table uses CREATE TABLE IF NOT EXISTS, and each later column goes through
                // addColumnIfMissing, so replaying this step on an existing database changes
                // nothing that is already there.
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS npcs (
    id TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    profession TEXT NOT NULL,
    personality TEXT NOT NULL,
    world TEXT NOT NULL,
    x REAL NOT NULL,
    y REAL NOT NULL,
    z REAL NOT NULL,
    yaw REAL NOT NULL,
    pitch REAL NOT NULL,
    state TEXT NOT NULL,
    structure_id TEXT,
    settlement_id TEXT,
    active_quest_id TEXT,
    created_at INTEGER NOT NULL
)
""");
                // This column is already in the CREATE statement above, so the call only matters
                // for an npcs table that was created without it.
                addColumnIfMissing(statement, "npcs", "settlement_id", "TEXT");
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS quests (
    id TEXT PRIMARY KEY,
    npc_id TEXT NOT NULL,
    player_id TEXT,
    title TEXT NOT NULL,
    description TEXT NOT NULL,
    objective_type TEXT NOT NULL,
    objective_material TEXT,
    objective_entity TEXT,
    objective_amount INTEGER NOT NULL,
    progress INTEGER NOT NULL,
    state TEXT NOT NULL,
    reward_material TEXT,
    reward_amount INTEGER NOT NULL,
    reward_experience INTEGER NOT NULL,
    reward_relationship INTEGER NOT NULL,
    created_at INTEGER NOT NULL,
    completed_at INTEGER
)
""");
                // Columns added to a table that already has rows need a default when declared NOT
                // NULL, which is why the numeric zone and return columns carry DEFAULT 0 while the
                // TEXT ones stay nullable.
                addColumnIfMissing(statement, "quests", "custom_item_name", "TEXT");
                addColumnIfMissing(statement, "quests", "zone_world", "TEXT");
                addColumnIfMissing(statement, "quests", "zone_x", "REAL NOT NULL DEFAULT 0");
                addColumnIfMissing(statement, "quests", "zone_y", "REAL NOT NULL DEFAULT 0");
                addColumnIfMissing(statement, "quests", "zone_z", "REAL NOT NULL DEFAULT 0");
                addColumnIfMissing(statement, "quests", "zone_radius", "REAL NOT NULL DEFAULT 0");
                addColumnIfMissing(statement, "quests", "return_world", "TEXT");
                addColumnIfMissing(statement, "quests", "return_x", "REAL NOT NULL DEFAULT 0");
                addColumnIfMissing(statement, "quests", "return_y", "REAL NOT NULL DEFAULT 0");
                addColumnIfMissing(statement, "quests", "return_z", "REAL NOT NULL DEFAULT 0");
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS relationships (
    npc_id TEXT NOT NULL,
    player_id TEXT NOT NULL,
    value INTEGER NOT NULL,
    PRIMARY KEY (npc_id, player_id)
)
""");
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS settlement_reputations (
    settlement_id TEXT NOT NULL,
    player_id TEXT NOT NULL,
    value INTEGER NOT NULL,
    PRIMARY KEY (settlement_id, player_id)
)
""");
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS memories (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    npc_id TEXT NOT NULL,
    player_id TEXT NOT NULL,
    event_type TEXT NOT NULL,
    description TEXT NOT NULL,
    created_at INTEGER NOT NULL
)
""");
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS quest_cooldowns (
    npc_id TEXT NOT NULL,
    player_id TEXT NOT NULL,
    until_at INTEGER NOT NULL,
    PRIMARY KEY (npc_id, player_id)
)
""");
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS player_settings (
    player_id TEXT PRIMARY KEY,
    language TEXT
)
""");
                statement.executeUpdate("""
CREATE TABLE IF NOT EXISTS generated_blocks (
    structure_id TEXT NOT NULL,
    world TEXT NOT NULL,
    x INTEGER NOT NULL,
    y INTEGER NOT NULL,
    z INTEGER NOT NULL,
    original_material TEXT NOT NULL,
    PRIMARY KEY (structure_id, world, x, y, z)
)
""");
    }

    /** v3: NPC respawn column. */
    private void addNpcRespawn(Statement statement) throws SQLException {
        // Existing NPC rows receive 0 through the default, because SQLite will not add a NOT NULL
        // column without one.
        addColumnIfMissing(statement, "npcs", "respawn_at", "INTEGER NOT NULL DEFAULT 0");
    }

    /** The named snapshot taken before a schema migration. */
    private void backupBeforeMigration(int fromVersion) {
        // Backup problems never block the migration: SQL and runtime failures are logged as a
        // warning, and `migrate` carries on.
        try {
            // A pristine install has no data yet -- nothing to protect.
            if (fromVersion == 0 && !tableExists("npcs")) {
                return;
            }
            // Backups are enabled by default; a config value of false turns them off.
            if (!plugin.getConfig().getBoolean("database.backup-before-migration", true)) {
                return;
            }
            // The label records the starting version, for example "pre-migration-v2" when
            // migrating up from version 2. The retention cap from `backupsToKeep` is passed along
            // with it.
            File backup = DatabaseBackups.backup(connection, databaseFile, plugin.getDataFolder(),
                    "pre-migration-v" + fromVersion, backupsToKeep(), plugin.getLogger());
            plugin.getLogger().info("Database backup before migrating from schema version "
                    + fromVersion + ": backups/" + backup.getName());
        } catch (SQLException | RuntimeException exception) {
            plugin.getLogger().warning("Could not back up livingrpg.db before migrating it (the "
                    + "migration continues): " + exception.getMessage());
        }
    }

    /** Retention cap: most recent snapshots kept, never negative. */
    public int backupsToKeep() {
        // Defaults to 10, and a negative config value is clamped to 0.
        return Math.max(0, plugin.getConfig().getInt("database.backups-to-keep", 10));
    }

    /** The underlying database file (not the {@code -wal}/{@code -shm} sidecars), or null pre-init. */
    public File databaseFile() {
        return databaseFile;
    }

    /**
     * Reads the journal mode actually in effect, because `applyPragmas` may have fallen back to
     * the default journal. It returns false when there is no connection or the query fails.
     */
    public boolean walMode() {
        if (connection == null) {
            return false;
        }
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA journal_mode")) {
            return resultSet.next() && "wal".equalsIgnoreCase(resultSet.getString(1));
        } catch (SQLException exception) {
            return false;
        }
    }

    /** Opens an additional connection to the same database file. */
    public Connection openSecondaryConnection() throws SQLException {
        // Fails before `init` has set the file.
        if (databaseFile == null) {
            throw new SQLException("Database not initialized");
        }
        Connection extra = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        try (Statement statement = extra.createStatement()) {
            statement.execute("PRAGMA busy_timeout = 5000");
        }
        return extra;
    }

    /**
     * v2: indexes on the hot read paths. Guarded so an older database missing a column/table is
     * skipped instead of erroring on the index DDL.
     */
    private void createIndexes(Statement statement) throws SQLException {
        // An index is created only if its table and all of its columns exist; otherwise the call
        // returns without error, so an older or partial schema does not fail this step.
        ensureIndex(statement, "idx_quests_player_state", "quests", "player_id", "state");
        ensureIndex(statement, "idx_quests_npc", "quests", "npc_id");
        ensureIndex(statement, "idx_memories_npc_player_created", "memories", "npc_id", "player_id", "created_at");
        ensureIndex(statement, "idx_generated_blocks_structure", "generated_blocks", "structure_id");
    }

    /**
     * Public entry point for other components that extend an existing table. It runs on the shared
     * connection with a fresh statement and returns silently when the table is missing or the
     * column already exists.
     */
    public void ensureColumn(String table, String column, String definition) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            addColumnIfMissing(statement, table, column, definition);
        }
    }

    /**
     * Public counterpart of the private overload, using a fresh statement on the shared
     * connection.
     */
    public void ensureIndex(String indexName, String table, String... columns) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            ensureIndex(statement, indexName, table, columns);
        }
    }

    public boolean tableExists(String table) throws SQLException {
        // The name is bound as a parameter below, yet it is still vetted, so an invalid name
        // throws IllegalArgumentException instead of returning false.
        requireIdentifier(table);
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            statement.setString(1, table);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    public boolean columnExists(String table, String column) throws SQLException {
        requireIdentifier(table);
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (resultSet.next()) {
                if (column.equalsIgnoreCase(resultSet.getString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private void addColumnIfMissing(Statement statement, String table, String column, String definition) throws SQLException {
        requireIdentifier(table);
        requireIdentifier(column);
        // A missing table is skipped rather than created, and an existing column is left as it is;
        // together these make repeated calls harmless.
        if (!tableExists(table) || columnExists(table, column)) {
            return;
        }
        // The definition text is appended exactly as given, for example "REAL NOT NULL DEFAULT 0".
        statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
    }

    private void ensureIndex(Statement statement, String indexName, String table, String... columns) throws SQLException {
        requireIdentifier(indexName);
        // Unlike the column names, the table name is not vetted directly here; tableExists does it
        // and throws on an invalid name.
        if (!tableExists(table)) {
            return;
        }
        for (String column : columns) {
            requireIdentifier(column);
            // A single missing column abandons the whole index.
            if (!columnExists(table, column)) {
                return;
            }
        }
        // A single-column index is redundant if an existing index already leads with that column.
        if (columns.length == 1 && indexStartsWith(table, columns[0])) {
            return;
        }
        statement.executeUpdate("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " ("
                + String.join(", ", columns) + ")");
    }

    /**
     * All index names are gathered first, so the index_list result set is closed before the
     * index_info queries run on the same connection.
     */
    private boolean indexStartsWith(String table, String column) throws SQLException {
        List<String> indexes = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA index_list(" + table + ")")) {
            while (resultSet.next()) {
                indexes.add(resultSet.getString("name"));
            }
        }
        for (String indexName : indexes) {
            if (indexName == null || !IDENTIFIER.matcher(indexName).matches()) {
                continue;
            }
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("PRAGMA index_info(" + indexName + ")")) {
                while (resultSet.next()) {
                    // seqno 0 marks the leading column of the index.
                    if (resultSet.getInt("seqno") == 0 && column.equalsIgnoreCase(resultSet.getString("name"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void requireIdentifier(String value) {
        // Null and an empty string both fail the pattern and throw.
        if (value == null || !IDENTIFIER.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid SQL identifier: " + value);
        }
    }

    /** On-disk footprint: the database file plus its WAL file if present. */
    public long databaseSizeBytes() {
        // Returns 0 before `init`.
        if (databaseFile == null) {
            return 0L;
        }
        long total = databaseFile.length();
        // The WAL file sits beside the database and is named after it plus "-wal", for example
        // livingrpg.db-wal; the -shm file is not counted.
        File wal = new File(databaseFile.getParentFile(), databaseFile.getName() + "-wal");
        if (wal.exists()) {
            total += wal.length();
        }
        return total;
    }

    /** Row count for a table, 0 for an empty table, or -1 if unavailable. */
    public long countRows(String table) {
        try {
            // A missing connection or table gives -1. An invalid name makes tableExists throw
            // IllegalArgumentException, which is caught below and also gives -1.
            if (connection == null || !tableExists(table)) {
                return -1L;
            }
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
                // COUNT(*) always returns one row, so the 0 fallback applies only if that row is
                // absent.
                return resultSet.next() ? resultSet.getLong(1) : 0L;
            }
        } catch (SQLException | IllegalArgumentException exception) {
            return -1L;
        }
    }

    /** One ordered, idempotent migration step. Receives a statement on the shared connection. */
    private interface MigrationStep {
        /**
         * Implementations receive a statement inside the open migration transaction and must not
         * commit it themselves; `migrate` commits after bumping the version.
         */
        void apply(Statement statement) throws SQLException;
    }
}
