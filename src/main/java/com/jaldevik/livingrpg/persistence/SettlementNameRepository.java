/*
 * Persists two name variants and a biome per settlement id in the settlement_names table, which
 * the constructor creates if it is absent so the table exists before loadAll or save run. loadAll
 * reads every row into a map keyed by settlement id, and save inserts or replaces the names and
 * biome for one id. Failures are rethrown as IllegalStateException.
 */
package com.jaldevik.livingrpg.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public final class SettlementNameRepository {
    /**
     * Mirrors one row without created_at, which is kept only in the table and never loaded back.
     */
    public record StoredName(String settlementId, String nameEs, String nameEn, String biome) { }
    private final DatabaseManager database;
    public SettlementNameRepository(DatabaseManager database) {
        this.database = database;
        try (Statement s = database.connection().createStatement()) {
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS settlement_names (
                        settlement_id TEXT PRIMARY KEY,
                        name_es TEXT NOT NULL,
                        name_en TEXT NOT NULL,
                        biome TEXT,
                        created_at INTEGER NOT NULL
                    )
                    """);
        } catch (SQLException e) { throw new IllegalStateException("Could not create settlement_names", e); }
    }
    public Map<String, StoredName> loadAll() {
        Map<String, StoredName> out = new HashMap<>();
        // Columns are read by position in SELECT order; settlement_id is the primary key, so no
        // map entry is overwritten.
        try (Statement s = database.connection().createStatement(); ResultSet r = s.executeQuery("SELECT settlement_id, name_es, name_en, biome FROM settlement_names")) {
            while (r.next()) out.put(r.getString(1), new StoredName(r.getString(1), r.getString(2), r.getString(3), r.getString(4)));
        } catch (SQLException e) { throw new IllegalStateException("Could not load settlement names", e); }
        return out;
    }
    public void save(StoredName name) {
        try (PreparedStatement p = database.connection().prepareStatement("""
                INSERT INTO settlement_names (settlement_id, name_es, name_en, biome, created_at) VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(settlement_id) DO UPDATE SET name_es = excluded.name_es, name_en = excluded.name_en, biome = excluded.biome
                """)) {
            p.setString(1, name.settlementId());
            // name_es and name_en are declared NOT NULL, so a null name makes the insert fail and
            // surfaces as IllegalStateException.
            p.setString(2, name.nameEs());
            p.setString(3, name.nameEn());
            p.setString(4, name.biome());
            p.setLong(5, System.currentTimeMillis());
            p.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException("Could not save settlement name", e); }
    }
}
