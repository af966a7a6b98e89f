/*
 * Checks what the plugin leaves on disk and in the world when it starts and stops. query reads the
 * plugin's SQLite database directly. The second test stops the server itself and then starts a new
 * one on the same folder to see the saved state summoned back.
 */
package com.draberel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class StartStopTest extends ServerTest {

    /**
     * Returns the first column of each row, read over JDBC from the spaceships.db file in the
     * plugin's data folder.
     */
    private List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("spaceships.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) rows.add(rs.getString(1));
        }
        return rows;
    }

    @Test
    void enableWritesConfigAndDatabaseAndRegistersCommands() throws Exception {
        assertTrue(data("config.yml").isFile());
        assertTrue(query("SELECT name FROM sqlite_master WHERE type = 'table'")
                .containsAll(List.of("players", "spaceships", "spaceships_loaded")));

        Player pilot = pilot("pilot", 150);
        assertEquals(List.of("Spaceship #1"), query("SELECT name FROM spaceships"));
        assertTrue(server.inv("pilot").get(0).startsWith("0 RECOVERY_COMPASS \"\u2730 Telecommande - Spaceship #1\" | ID : #1"));
        assertEquals("150.00 $", balance("pilot"));
        server.as("console", "ssa help");
        assertTrue(server.getConsole().getMessages().contains("=== SpaceShipAdmin ==="));
        server.interact("pilot", "left");
        assertTold(pilot, "invoque");
    }

    @Test
    void stopCapturesLoadedShipsAndModelSessionsAndTheNextStartSummonsTheEdits() throws Exception {
        Player pilot = pilot("pilot", 500);
        server.interact("pilot", "left");
        server.place("pilot", 0, 95, 0, "GOLD_BLOCK");
        server.join("admin", true);
        server.tp("admin", 50.5, 64, 50.5);
        server.as("admin", "ssa loadmodel");
        assertEquals("minecraft:smooth_quartz", at(48, 94, 47));
        // A model whose file can't be written keeps its build in the world.
        assertTrue(data("models/broken.json").mkdirs());
        server.join("builder", true);
        server.tp("builder", 80.5, 64, 80.5);
        server.as("builder", "ssa loadmodel broken");

        server.stop();
        // The gold placed inside the loaded ship is gone, since the ship was captured and removed
        // on stop.
        assertEquals("minecraft:air", at(0, 95, 0));
        assertEquals("minecraft:air", at(48, 94, 47));
        // The model builds at 50.5 and 80.5 have corners at 48 94 47 and 78 94 77, and only the
        // one whose file was saved is cleared.
        assertEquals("minecraft:smooth_quartz", at(78, 94, 77));
        assertTrue(data("models/default.json").isFile());
        assertEquals(List.of(), query("SELECT spaceship_id FROM spaceships_loaded"));
        // Checked here because the field is replaced next, and the AfterEach check sees only the
        // new server.
        assertTrue(server.getErrors().isEmpty(), () -> "plug-in threw: " + server.getErrors());

        server = new StandInServer(dir.toFile());
        server.load(new File("target/classes"));
        pilot = server.join("pilot", false);
        server.as("pilot", "spaceship remote 1");
        // The new server registers a new in-memory Economy, so the balance starts at 0 and needs
        // the 100 for the summon.
        server.as("console", "ssa addmoney pilot 100");
        server.interact("pilot", "left");
        assertTold(pilot, "invoque");
        // The edit captured on stop comes back with the ship.
        assertEquals("minecraft:gold_block", at(0, 95, 0));
    }
}
