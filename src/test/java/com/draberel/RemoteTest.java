/*
 * Checks what the remote in the main hand does on left-click, right-click and sneaking
 * right-click. It covers summoning for a cost, unloading, boarding, coming down and opening the
 * panel. Each test starts from ServerTest.pilot and then checks messages, balances, block states
 * and positions.
 */
package com.draberel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The remote held in the main hand. */
class RemoteTest extends ServerTest {

    @Test
    void leftClickSummonsAboveThePlayerForTheCostThenUnloadsAndAboardOnlyHints() {
        Player p = pilot("pilot", 250);
        server.interact("pilot", "left");
        assertTold(p, "Spaceship Spaceship #1 invoque.");
        // 250 minus the 100 summon cost.
        assertEquals("150.00 $", balance("pilot"));
        assertEquals("minecraft:smooth_quartz", at(-2, 94, -3));
        // Opposite corners of the default 4x4x6 ship; x -3, just outside it, stays air.
        assertEquals("minecraft:quartz_pillar", at(1, 97, 2));
        assertEquals("minecraft:air", at(-3, 94, -3));

        server.tp("pilot", 0.5, 95, 0.5);
        server.interact("pilot", "left");
        // Standing at the ship's spawn counts as aboard, so left-click only hints and the ship
        // stays.
        assertTold(p, "Utilisez le clic droit pour redescendre avant de decharger.");
        assertEquals("minecraft:smooth_quartz", at(-2, 94, -3));

        server.tp("pilot", 0.5, 64, 0.5);
        server.place("pilot", -1, 95, 0, "chest[facing=north,type=left]");
        server.place("pilot", 0, 95, 0, "chest[facing=north,type=right]");
        server.chestput(-1, 95, 0, 5, "GOLD_BLOCK");
        server.chestput(0, 95, 0, 5, "DIAMOND");
        server.interact("pilot", "left");
        assertTold(p, "Spaceship Spaceship #1 decharge.");
        // The scan box reaches one block past the ship on every side and finds nothing left after
        // unloading.
        assertEquals(List.of(), server.scan(-3, 93, -4, 2, 98, 3));

        // Summoned again elsewhere: the edit and each half's contents of the double chest come back.
        server.tp("pilot", 20.5, 64, 20.5);
        server.interact("pilot", "left");
        // Placed at x -1 and 0, the halves come back at 19 and 20, shifted by 20 in x and z.
        assertEquals(List.of("19 95 20 minecraft:chest[facing=north,type=left]", "5 GOLD_BLOCK"), server.block(19, 95, 20));
        assertEquals(List.of("20 95 20 minecraft:chest[facing=north,type=right]", "5 DIAMOND"), server.block(20, 95, 20));
        // Two summons of 100 each out of 250.
        assertEquals("50.00 $", balance("pilot"));
    }

    @Test
    void summonIsRefusedShortOfMoneyOrOnACollisionAndCostsNothingThen() {
        Player p = pilot("pilot", 99);
        server.interact("pilot", "left");
        assertTold(p, "Fonds insuffisants : 100.00 $ requis, vous avez 99.00 $.");
        server.as("console", "ssa addmoney pilot 1");
        // Stone inside the ship's volume blocks the summon that the right-click would make first.
        server.setblock(0, 96, 0, "STONE");
        server.interact("pilot", "right");
        assertTold(p, "Zone obstruee, impossible de placer le spaceship ici.");
        // Neither refusal took money, nothing was built and the player was not moved.
        assertEquals("100.00 $", balance("pilot"));
        assertEquals("minecraft:air", at(-2, 94, -3));
        assertEquals("pilot 0.5 64.0 0.5", server.where("pilot"));

        // Ops hold spaceship.bypass.cost and summon for free.
        Player admin = server.join("admin", true);
        server.as("admin", "spaceship create");
        // Moved away so the admin's ship does not collide with the stone still at 0 96 0.
        server.tp("admin", 40.5, 64, 40.5);
        server.hold("admin", 0);
        server.interact("admin", "left");
        assertTold(admin, "Spaceship Spaceship #1 invoque.");
        // The admin never got money, so 0.00 shows the summon was free.
        assertEquals("0.00 $", balance("admin"));
    }

    @Test
    void rightClickBoardsAtTheSpawnSummoningFirstThenBringsDown() {
        Player p = pilot("pilot", 100);
        server.tp("pilot", 3.5, 64, 7.5);
        server.interact("pilot", "right");
        assertTold(p, "invoque");
        assertTold(p, "Bienvenue a bord de Spaceship #1.");
        // Boarding keeps x and z and lifts the player to y 95.
        assertEquals("pilot 3.5 95.0 7.5", server.where("pilot"));
        server.interact("pilot", "right");
        assertTold(p, "Vous etes redescendu au sol.");
        // Coming down returns him to the place he boarded from.
        assertEquals("pilot 3.5 64.0 7.5", server.where("pilot"));
        server.interact("pilot", "right");
        // With 0 left after the first summon, this third right-click can only board the ship that
        // is still loaded.
        assertEquals("pilot 3.5 95.0 7.5", server.where("pilot"));
    }

    @Test
    void comingDownWithoutABoardingPlaceLandsAboveTheCentreColumn() {
        pilot("pilot", 100);
        server.interact("pilot", "left");
        server.setblock(0, 97, 0, "GOLD_BLOCK");
        // Teleported aboard rather than boarded by right-click, so there is no boarding place to
        // return to.
        server.tp("pilot", -1.5, 95, 1.5);
        server.interact("pilot", "right");
        // y 98 is one above the gold block, which is now the highest block of the centre column.
        assertEquals("pilot 0.5 98.0 0.5", server.where("pilot"));
    }

    @Test
    void shiftRightClickOpensTheShipPanel() {
        pilot("pilot", 0);
        server.sneak("pilot", true);
        server.interact("pilot", "right");
        assertEquals("\u26F0 Spaceship \u2014 Spaceship #1", server.view("pilot").get(0));
        // Sneaking opens the panel without summoning.
        assertEquals("minecraft:air", at(-2, 94, -3));
    }

    @Test
    void remoteOfADeletedShipIsTakenAndAnotherOnesShipNeedsAdmin() {
        pilot("pilot", 0);
        Player bob = pilot("bob", 100);
        Player admin = server.join("admin", true);
        server.as("admin", "spaceship give bob 1");
        server.hold("bob", 1);
        // Bob holds ship #1's remote from slot 1 and is neither its owner nor an admin.
        server.interact("bob", "left");
        assertTold(bob, "Ce spaceship ne vous appartient pas.");
        server.as("admin", "spaceship give admin 1");
        // The admin's only item, the #1 remote, sits in the held slot 0, so this summons another
        // player's ship.
        server.interact("admin", "left");
        assertTold(admin, "Spaceship Spaceship #1 invoque.");

        server.as("console", "spaceship delete 1");
        server.interact("bob", "right");
        assertTold(bob, "Ce spaceship n'existe plus, telecommande retiree.");
        List<String> inv = server.inv("bob");
        assertEquals(1, inv.size());
        // Only bob's own remote for ship #2 is left.
        assertTrue(inv.get(0).contains("ID : #2"), inv.get(0));
    }
}
