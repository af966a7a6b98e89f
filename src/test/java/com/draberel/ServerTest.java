package com.draberel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server in a fresh folder and loads DrabeRel from target/classes through its
 * plugin.yml, as a server does. A player joining starts at 0.5 64 0.5, so a default ship (4x4x6)
 * summoned there spans x -2..1, y 94..97, z -3..2, with its spawn at 0.5 95 0.5.
 */
abstract class ServerTest {

    @TempDir
    Path dir;
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir.toFile());
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.stop();
        assertTrue(server.getErrors().isEmpty(), () -> "plug-in threw: " + server.getErrors());
    }

    File data(String name) { return dir.resolve("plugins/DrabeRel/" + name).toFile(); }

    /** A new player holding the remote of a new ship (#1 for the first), with some money. */
    Player pilot(String name, double money) {
        Player p = server.join(name, false);
        server.as(name, "spaceship create");
        if (money > 0) server.as("console", "ssa addmoney " + name + " " + money);
        p.getMessages().clear();
        return p;
    }

    /** The block state at a position, e.g. minecraft:stone. */
    String at(int x, int y, int z) { return server.block(x, y, z).get(0).split(" ")[3]; }

    /** The balance that /spaceship info shows. */
    String balance(String name) {
        server.as("console", "spaceship info " + name);
        List<String> said = server.getConsole().getMessages();
        for (int i = said.size() - 1; i >= 0; i--) {
            if (said.get(i).startsWith("Solde Vault : ")) return said.get(i).substring(14);
        }
        throw new AssertionError("no balance in " + said);
    }

    static void assertTold(Player p, String text) {
        assertTrue(p.getMessages().stream().anyMatch(m -> m.contains(text)),
                () -> "expected \"" + text + "\" in " + p.getMessages());
    }

    static void assertNotTold(Player p, String text) {
        assertFalse(p.getMessages().stream().anyMatch(m -> m.contains(text)),
                () -> "did not expect \"" + text + "\" in " + p.getMessages());
    }
}
