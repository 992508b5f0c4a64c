/*
 * Reads, writes and deletes one language string per player in the player_settings table, keyed by
 * the player's UUID text. getLanguage returns null when no row exists, setLanguage upserts, and
 * clearLanguage deletes, so a cleared player reads back as null again. Database failures are
 * rethrown as IllegalStateException.
 */
package com.jaldevik.livingrpg.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * Persists per-player language overrides.
 */
public final class PlayerSettingsRepository {

    private final DatabaseManager database;

    public PlayerSettingsRepository(DatabaseManager database) {
        this.database = database;
    }

    /** The player's stored language override, or {@code null} when none is set. */
    public String getLanguage(UUID playerId) {
        try (PreparedStatement statement = database.connection().prepareStatement(
            "SELECT language FROM player_settings WHERE player_id = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // player_id is the conflict target in setLanguage, so it holds at most one row per
                // player and only the first row is read.
                return resultSet.next() ? resultSet.getString("language") : null;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load player language", exception);
        }
    }

    public void setLanguage(UUID playerId, String language) {
        try (PreparedStatement statement = database.connection().prepareStatement(
            """
                INSERT INTO player_settings (player_id, language)
                VALUES (?, ?)
                ON CONFLICT(player_id) DO UPDATE SET language=excluded.language
                """)) {
            statement.setString(1, playerId.toString());
            // The language string is stored exactly as given, with no trimming or validation.
            statement.setString(2, language);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save player language", exception);
        }
    }

    /** Removes the player's stored language override. */
    public void clearLanguage(UUID playerId) {
        try (PreparedStatement statement = database.connection().prepareStatement(
            "DELETE FROM player_settings WHERE player_id = ?")) {
            statement.setString(1, playerId.toString());
            // Clearing a player who has no row deletes nothing and does not fail.
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not clear player language", exception);
        }
    }
}
