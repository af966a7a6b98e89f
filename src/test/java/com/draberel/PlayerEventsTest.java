/*
 * Drives the test server through joins, deaths, quits and block edits to check how the plugin
 * treats remotes and loaded ships. Each test sets up through commands and clicks using the
 * ServerTest helpers. It then reads back chat lines, inventory slots, positions and block states,
 * with coordinates offset from the default ship footprint by wherever the ship was summoned.
 */
package com.draberel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Join, death, quit and the protection of loaded ships. */
class PlayerEventsTest extends ServerTest {

    /**
     * Round-trips the stack through its byte form to get a separate stack with the same meta and
     * persistent data, so adding it does not reuse an item already held.
     */
    private static ItemStack copy(ItemStack item) { return ItemStack.deserializeBytes(item.serializeAsBytes()); }

    @Test
    void joinRecordsThePlayerAndRemovesRemotesWithoutIdOfDeletedShipsOrDuplicated() {
        Player p = pilot("pilot", 0);
        server.as("pilot", "spaceship create");
        ItemStack remote1 = p.getInventory().getItem(0);
        // A copy, so whatever the delete does to the item in slot 1 cannot change the remote added
        // back later.
        ItemStack remote2 = copy(p.getInventory().getItem(1));
        server.as("pilot", "spaceship delete 2");
        server.quit("pilot");

        // Carries the remote marker but no ship id, the third invalid kind next to the deleted
        // ship's remote and the duplicate of #1.
        ItemStack noId = new ItemStack(Material.RECOVERY_COMPASS);
        ItemMeta meta = noId.getItemMeta();
        meta.getPersistentDataContainer().set(NamespacedKey.fromString("draberel:spaceship_remote"),
                PersistentDataType.BYTE, (byte) 1);
        noId.setItemMeta(meta);
        p.getInventory().addItem(remote2, copy(remote1), noId, new ItemStack(Material.DIAMOND));
        p.getMessages().clear();

        server.join("pilot", false);
        assertTold(p, "3 telecommande(s) invalide(s) ont ete supprimees.");
        List<String> inv = server.inv("pilot");
        assertEquals(2, inv.size());
        assertTrue(inv.get(0).startsWith("0 RECOVERY_COMPASS") && inv.get(0).contains("ID : #1"));
        // The diamond keeps slot 4, so the invalid remotes are cleared without moving the other
        // items.
        assertEquals("4 DIAMOND", inv.get(1));
    }

    @Test
    void deathAboardOrOwningALoadedShipRespawnsAtItsSpawn() {
        pilot("pilot", 300);
        // Right-click summons ship #1 at the origin for 100 and boards it.
        server.interact("pilot", "right");
        server.die("pilot");
        // Moved off the ship before respawning, yet the respawn point is still the ship's spawn.
        server.tp("pilot", 50, 64, 50);
        server.respawn("pilot");
        assertEquals("pilot 0.5 95.0 0.5", server.where("pilot"));

        server.tp("pilot", 30.5, 64, 30.5);
        server.die("pilot");
        server.respawn("pilot");
        assertEquals("pilot 0.5 95.0 0.5", server.where("pilot"));

        pilot("bob", 0);
        server.tp("bob", 9, 64, 9);
        server.die("bob");
        server.respawn("bob");
        // Bob's ship was never summoned, so he returns to the join point.
        assertEquals("bob 0.5 64.0 0.5", server.where("bob"));
    }

    @Test
    void quitBringsDownAndUnloadsEveryShipOfThePlayer() {
        Player p = pilot("pilot", 300);
        server.as("pilot", "spaceship create");
        // Ship #2 is summoned from here and spans x 28..31, z 27..32, so its corner is 28 94 27.
        server.tp("pilot", 30.5, 64, 30.5);
        server.hold("pilot", 1);
        server.interact("pilot", "left");
        server.hold("pilot", 0);
        server.tp("pilot", 0.5, 64, 0.5);
        // Ship #1 is summoned at the origin and boarded, so the quit also has to bring the player
        // down.
        server.interact("pilot", "right");
        server.quit("pilot");
        assertTold(p, "Vous etes redescendu au sol.");
        assertEquals("minecraft:air", at(-2, 94, -3));
        assertEquals("minecraft:air", at(28, 94, 27));
        server.join("pilot", false);
        assertEquals("pilot 0.5 64.0 0.5", server.where("pilot"));
        server.as("pilot", "spaceship list");
        assertTold(p, "- #2 Spaceship #2 Lv1 4x4x6 decharge");
    }

    @Test
    void onlyTheOwnerOrAnAdminBuildsInsideALoadedShipAndTheOwnersEditIsKept() {
        pilot("pilot", 200);
        server.interact("pilot", "left");
        Player bob = server.join("bob", false);
        server.breakBlock("bob", -2, 94, -3);
        server.place("bob", 0, 95, 0, "DIAMOND");
        assertTold(bob, "Ce spaceship ne vous appartient pas.");
        assertEquals("minecraft:smooth_quartz", at(-2, 94, -3));
        assertEquals("minecraft:air", at(0, 95, 0));
        // x -3 is one block outside the ship and y 63 is ground, so these breaks go through and
        // the second leaves air.
        server.breakBlock("bob", -3, 94, -3);
        server.breakBlock("bob", 0, 63, 0);
        assertEquals("minecraft:air", at(0, 63, 0));

        server.join("admin", true);
        server.place("admin", 1, 95, 1, "GOLD_BLOCK");
        assertEquals("minecraft:gold_block", at(1, 95, 1));
        server.breakBlock("pilot", -2, 94, -3);
        server.place("pilot", 0, 95, 0, "DIAMOND");
        // Summoned 10 blocks over, the owner's broken corner (-2 94 -3 becomes 8 94 7), his
        // diamond and the admin's gold all come back shifted by 10.
        server.interact("pilot", "left");
        server.tp("pilot", 10.5, 64, 10.5);
        server.interact("pilot", "left");
        assertEquals("minecraft:air", at(8, 94, 7));
        assertEquals("minecraft:diamond", at(10, 95, 10));
        assertEquals("minecraft:gold_block", at(11, 95, 11));
    }
}
