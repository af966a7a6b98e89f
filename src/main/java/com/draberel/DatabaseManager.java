/*
 * Keeps players, their spaceships and the spaceships currently placed in a world in one SQLite
 * file inside the plugin data folder. All of this goes through a single long-lived JDBC connection
 * that initialize() opens and close() releases, and every other method uses it, so initialize must
 * run first. Each operation catches SQLException, logs it as severe and returns a neutral value
 * (-1, null, 0 or an empty list), so callers never receive the exception. spaceships references
 * players and spaceships_loaded references spaceships, both with ON DELETE CASCADE. The loaded
 * queries join the two tables so that each LoadedSpaceship carries the ship's origin together with
 * its size.
 */
package com.draberel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public class DatabaseManager {

    private final DrabeRel plugin;
    /**
     * Null until initialize() opens it, and it stays null if opening fails.
     */
    private Connection connection;

    public DatabaseManager(DrabeRel plugin) { this.plugin = plugin; }

    public void initialize() {
        try {
            File dataFolder = plugin.getDataFolder();
            // The folder must exist before SQLite can create the database file in it on first run.
            if (!dataFolder.exists()) dataFolder.mkdirs();
            File dbFile = new File(dataFolder, "spaceships.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement stmt = connection.createStatement()) {
                stmt.execute("PRAGMA foreign_keys = ON;");
            }
            createTables();
            plugin.getLogger().info("Base de donnees DrabeRel initialisee.");
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur a l'initialisation de la base : " + e.getMessage());
        }
    }

    public void close() {
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur a la fermeture de la base : " + e.getMessage());
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes repeated startups harmless. The three ALTERs add level,
     * money and last_loaded_level to a spaceships table that lacks them; where those columns
     * already exist, SQLite rejects the duplicate column and tryAlter discards the error.
     */
    private void createTables() throws SQLException {
        String players = """
                    CREATE TABLE IF NOT EXISTS players (
                        uuid TEXT PRIMARY KEY,
                        name TEXT,
                        settings TEXT,
                        created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                        updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                    )
                """;
        String spaceships = """
                    CREATE TABLE IF NOT EXISTS spaceships (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        owner_uuid TEXT NOT NULL,
                        name TEXT NOT NULL,
                        size_x INTEGER NOT NULL,
                        size_y INTEGER NOT NULL,
                        size_z INTEGER NOT NULL,
                        spawn_x INTEGER NOT NULL,
                        spawn_y INTEGER NOT NULL,
                        spawn_z INTEGER NOT NULL,
                        schematic TEXT,
                        settings TEXT,
                        level INTEGER NOT NULL DEFAULT 1,
                        money INTEGER NOT NULL DEFAULT 0,
                        last_loaded_level INTEGER NOT NULL DEFAULT 1,
                        created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                        updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                        FOREIGN KEY (owner_uuid) REFERENCES players(uuid) ON DELETE CASCADE
                    )
                """;
        String loaded = """
                    CREATE TABLE IF NOT EXISTS spaceships_loaded (
                        spaceship_id INTEGER PRIMARY KEY,
                        world TEXT NOT NULL,
                        origin_x INTEGER NOT NULL,
                        origin_y INTEGER NOT NULL,
                        origin_z INTEGER NOT NULL,
                        loaded_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                        FOREIGN KEY (spaceship_id) REFERENCES spaceships(id) ON DELETE CASCADE
                    )
                """;
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(players);
            stmt.execute(spaceships);
            stmt.execute(loaded);
            tryAlter(stmt, "ALTER TABLE spaceships ADD COLUMN level INTEGER NOT NULL DEFAULT 1");
            tryAlter(stmt, "ALTER TABLE spaceships ADD COLUMN money INTEGER NOT NULL DEFAULT 0");
            tryAlter(stmt, "ALTER TABLE spaceships ADD COLUMN last_loaded_level INTEGER NOT NULL DEFAULT 1");
        }
    }

    /**
     * Every SQLException is swallowed, not only duplicate-column errors, so a failed ALTER leaves
     * no trace in the log.
     */
    private void tryAlter(Statement stmt, String sql) {
        try { stmt.execute(sql); } catch (SQLException ignored) {}
    }

    // ----- Players -----

    public void upsertPlayer(Player player) {
        // Inserts a new row for an unknown uuid; for a known uuid it only refreshes name and
        // updated_at. Settings and created_at are left untouched.
        String sql = """
                    INSERT INTO players(uuid, name, updated_at)
                    VALUES(?, ?, CURRENT_TIMESTAMP)
                    ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, updated_at = CURRENT_TIMESTAMP
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, player.getUniqueId().toString());
            stmt.setString(2, player.getName());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur upsertPlayer : " + e.getMessage());
        }
    }

    /**
     * This is a plain UPDATE, so for a uuid with no players row it changes zero rows and stores
     * nothing, without any error.
     */
    public void setPlayerSettings(UUID uuid, String settingsJson) {
        String sql = "UPDATE players SET settings = ?, updated_at = CURRENT_TIMESTAMP WHERE uuid = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, settingsJson);
            stmt.setString(2, uuid.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur setPlayerSettings : " + e.getMessage());
        }
    }

    /**
     * Returns null for an unknown uuid, for a NULL settings column and after a logged SQL error
     * alike, so callers cannot tell these apart.
     */
    @SuppressWarnings("unused")
    public String getPlayerSettings(UUID uuid) {
        String sql = "SELECT settings FROM players WHERE uuid = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getString("settings");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur getPlayerSettings : " + e.getMessage());
        }
        return null;
    }

    // ----- Spaceships -----

    public long createSpaceship(UUID owner, String name,
                                int sizeX, int sizeY, int sizeZ,
                                int spawnX, int spawnY, int spawnZ,
                                String schematicJson, String settingsJson) {
        // New ships always start at level 1 with 0 money and last_loaded_level 1. With foreign
        // keys on, the owner must already have a players row, otherwise the insert fails and the
        // method returns -1.
        String sql = """
                    INSERT INTO spaceships(owner_uuid, name, size_x, size_y, size_z,
                                           spawn_x, spawn_y, spawn_z, schematic, settings, level, money, last_loaded_level)
                    VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, 0, 1)
                """;
        // RETURN_GENERATED_KEYS lets the method read back the AUTOINCREMENT id that SQLite
        // assigned.
        try (PreparedStatement stmt = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, owner.toString());
            stmt.setString(2, name);
            stmt.setInt(3, sizeX);
            stmt.setInt(4, sizeY);
            stmt.setInt(5, sizeZ);
            stmt.setInt(6, spawnX);
            stmt.setInt(7, spawnY);
            stmt.setInt(8, spawnZ);
            stmt.setString(9, schematicJson);
            stmt.setString(10, settingsJson);
            stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur createSpaceship : " + e.getMessage());
        }
        // Reached after a logged failure, or if no key came back. AUTOINCREMENT ids start at 1, so
        // -1 cannot clash with a real id.
        return -1L;
    }

    /**
     * Returns null both when no row has this id and after a logged error.
     */
    public Spaceship getSpaceship(long id) {
        String sql = "SELECT * FROM spaceships WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rowToSpaceship(rs);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur getSpaceship : " + e.getMessage());
        }
        return null;
    }

    public List<Spaceship> getSpaceshipsByOwner(UUID owner) {
        List<Spaceship> list = new ArrayList<>();
        // Ordering by the AUTOINCREMENT id lists ships in the order they were created.
        String sql = "SELECT * FROM spaceships WHERE owner_uuid = ? ORDER BY id ASC";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, owner.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) list.add(rowToSpaceship(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur getSpaceshipsByOwner : " + e.getMessage());
        }
        return list;
    }

    /**
     * A query error also yields 0, so a failing database reports the owner as having no ships.
     */
    public int countSpaceshipsByOwner(UUID owner) {
        String sql = "SELECT COUNT(*) FROM spaceships WHERE owner_uuid = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, owner.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur countSpaceshipsByOwner : " + e.getMessage());
        }
        return 0;
    }

    /**
     * Writes every mutable column from the object. owner_uuid and created_at are never changed,
     * and an id with no row updates nothing without any error.
     */
    public void updateSpaceship(Spaceship s) {
        String sql = """
                    UPDATE spaceships SET
                        name = ?, size_x = ?, size_y = ?, size_z = ?,
                        spawn_x = ?, spawn_y = ?, spawn_z = ?,
                        schematic = ?, settings = ?, level = ?, money = ?, last_loaded_level = ?,
                        updated_at = CURRENT_TIMESTAMP
                    WHERE id = ?
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, s.getName());
            stmt.setInt(2, s.getSizeX());
            stmt.setInt(3, s.getSizeY());
            stmt.setInt(4, s.getSizeZ());
            stmt.setInt(5, s.getSpawnX());
            stmt.setInt(6, s.getSpawnY());
            stmt.setInt(7, s.getSpawnZ());
            stmt.setString(8, s.getSchematicJson());
            stmt.setString(9, s.getSettingsJson());
            stmt.setInt(10, s.getLevel());
            stmt.setInt(11, s.getMoney());
            stmt.setInt(12, s.getLastLoadedLevel());
            stmt.setLong(13, s.getId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur updateSpaceship : " + e.getMessage());
        }
    }

    /**
     * The loaded row is deleted explicitly before the ship itself, so the tracking row goes away
     * even if foreign-key enforcement is off on this connection.
     */
    public void deleteSpaceship(long id) {
        try (PreparedStatement st1 = connection.prepareStatement("DELETE FROM spaceships_loaded WHERE spaceship_id = ?");
             PreparedStatement st2 = connection.prepareStatement("DELETE FROM spaceships WHERE id = ?")) {
            st1.setLong(1, id);
            st1.executeUpdate();
            st2.setLong(1, id);
            st2.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur deleteSpaceship : " + e.getMessage());
        }
    }

    /**
     * Reads the three later-added columns defensively. A column missing from the result throws,
     * which is caught, and the default is kept. For a NULL level, getInt returns 0 and wasNull
     * resets it to 1. A NULL money stays 0, because getInt already returns 0 and no reset is
     * needed.
     */
    private Spaceship rowToSpaceship(ResultSet rs) throws SQLException {
        int level = 1;
        int money = 0;
        int lastLoadedLevel = 1;
        try { level = rs.getInt("level"); if (rs.wasNull()) level = 1; } catch (SQLException ignored) {}
        try { money = rs.getInt("money"); } catch (SQLException ignored) {}
        try { lastLoadedLevel = rs.getInt("last_loaded_level"); if (rs.wasNull()) lastLoadedLevel = 1; } catch (SQLException ignored) {}
        return new Spaceship(
                rs.getLong("id"),
                UUID.fromString(rs.getString("owner_uuid")),
                rs.getString("name"),
                rs.getInt("size_x"), rs.getInt("size_y"), rs.getInt("size_z"),
                rs.getInt("spawn_x"), rs.getInt("spawn_y"), rs.getInt("spawn_z"),
                rs.getString("schematic"), rs.getString("settings"),
                level, money, lastLoadedLevel
        );
    }

    // ----- Loaded -----

    public void markLoaded(long spaceshipId, String world, int x, int y, int z) {
        // spaceship_id is the primary key, so each ship has at most one loaded row. Marking it
        // again overwrites the world and origin and refreshes loaded_at. An id with no spaceships
        // row breaks the foreign key and is only logged.
        String sql = """
                    INSERT INTO spaceships_loaded(spaceship_id, world, origin_x, origin_y, origin_z, loaded_at)
                    VALUES(?, ?, ?, ?, ?, CURRENT_TIMESTAMP)
                    ON CONFLICT(spaceship_id) DO UPDATE SET
                        world = excluded.world,
                        origin_x = excluded.origin_x,
                        origin_y = excluded.origin_y,
                        origin_z = excluded.origin_z,
                        loaded_at = CURRENT_TIMESTAMP
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, spaceshipId);
            stmt.setString(2, world);
            stmt.setInt(3, x);
            stmt.setInt(4, y);
            stmt.setInt(5, z);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur markLoaded : " + e.getMessage());
        }
    }

    /**
     * Deleting a row that does not exist is a no-op, so unloading an already unloaded ship is
     * harmless.
     */
    public void markUnloaded(long spaceshipId) {
        String sql = "DELETE FROM spaceships_loaded WHERE spaceship_id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, spaceshipId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur markUnloaded : " + e.getMessage());
        }
    }

    /**
     * The join takes the size from spaceships, so the caller gets the placed region's origin and
     * extent in one query. The result is null when the ship is not loaded or on error.
     */
    public LoadedSpaceship getLoaded(long spaceshipId) {
        String sql = """
                    SELECT l.spaceship_id, l.world, l.origin_x, l.origin_y, l.origin_z,
                           s.size_x, s.size_y, s.size_z
                    FROM spaceships_loaded l
                    JOIN spaceships s ON s.id = l.spaceship_id
                    WHERE l.spaceship_id = ?
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, spaceshipId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new LoadedSpaceship(
                            rs.getLong("spaceship_id"),
                            rs.getString("world"),
                            rs.getInt("origin_x"), rs.getInt("origin_y"), rs.getInt("origin_z"),
                            rs.getInt("size_x"), rs.getInt("size_y"), rs.getInt("size_z")
                    );
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur getLoaded : " + e.getMessage());
        }
        return null;
    }

    /**
     * Filters on the owner through the joined spaceships row, because spaceships_loaded itself
     * holds no owner.
     */
    public List<LoadedSpaceship> getLoadedByOwner(UUID owner) {
        List<LoadedSpaceship> list = new ArrayList<>();
        String sql = """
                    SELECT l.spaceship_id, l.world, l.origin_x, l.origin_y, l.origin_z,
                           s.size_x, s.size_y, s.size_z
                    FROM spaceships_loaded l
                    JOIN spaceships s ON s.id = l.spaceship_id
                    WHERE s.owner_uuid = ?
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, owner.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    list.add(new LoadedSpaceship(
                            rs.getLong("spaceship_id"),
                            rs.getString("world"),
                            rs.getInt("origin_x"), rs.getInt("origin_y"), rs.getInt("origin_z"),
                            rs.getInt("size_x"), rs.getInt("size_y"), rs.getInt("size_z")
                    ));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur getLoadedByOwner : " + e.getMessage());
        }
        return list;
    }

    /**
     * Returns every placed ship of every owner. The result set is opened in the same
     * try-with-resources, so both it and the statement are closed even if building a
     * LoadedSpaceship fails.
     */
    public List<LoadedSpaceship> getAllLoaded() {
        List<LoadedSpaceship> list = new ArrayList<>();
        String sql = """
                    SELECT l.spaceship_id, l.world, l.origin_x, l.origin_y, l.origin_z,
                           s.size_x, s.size_y, s.size_z
                    FROM spaceships_loaded l
                    JOIN spaceships s ON s.id = l.spaceship_id
                """;
        try (PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                list.add(new LoadedSpaceship(
                        rs.getLong("spaceship_id"),
                        rs.getString("world"),
                        rs.getInt("origin_x"), rs.getInt("origin_y"), rs.getInt("origin_z"),
                        rs.getInt("size_x"), rs.getInt("size_y"), rs.getInt("size_z")
                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Erreur getAllLoaded : " + e.getMessage());
        }
        return list;
    }
}
