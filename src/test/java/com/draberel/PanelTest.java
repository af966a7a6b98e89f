/*
 * Exercises the ship panel, opened by sneaking and right clicking with the remote, and the jump
 * panel reached from it. The tests click slot numbers and read back the rendered views, blocks,
 * positions and balances. Each slot number is one button, so the asserts pin down the panel layout
 * as well as its behaviour. A summon costs the pilot 100, which is why the helper adds 100 to the
 * money a test wants left over.
 */
package com.draberel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The ship panel (shift + right click) and the jump panel. */
class PanelTest extends ServerTest {

    /**
     * Gives the pilot money + 100 and right clicks, which summons and boards and spends 100. It
     * then opens the panel and clears messages, so aboard(20) leaves 20.00 to spend on jumps.
     */
    private Player aboard(double money) {
        Player p = pilot("pilot", money + 100);
        server.interact("pilot", "right");
        openPanel();
        p.getMessages().clear();
        return p;
    }

    /**
     * Sneak is released after the click so that later plain right clicks summon or board instead
     * of reopening the panel.
     */
    private void openPanel() {
        server.sneak("pilot", true);
        server.interact("pilot", "right");
        server.sneak("pilot", false);
    }

    /**
     * Finds the view line for one slot. The trailing space in the prefix stops slot 2 from
     * matching 22, and orElseThrow fails the test if the slot is missing.
     */
    private String slot(int slot) {
        String prefix = slot + " ";
        return server.view("pilot").stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow();
    }

    @Test
    void toggleSummonsAndUnloadsBringingAnAboardPlayerDownFirst() {
        Player p = pilot("pilot", 100);
        openPanel();
        // Slot 19 toggles the ship. On an unloaded ship it summons and closes the panel. On a
        // loaded ship with the pilot aboard, it first brings the pilot down to 0.5 64 0.5 and then
        // unloads.
        server.click("pilot", 19, false);
        assertTold(p, "invoque");
        assertEquals("(no open inventory)", server.view("pilot").get(0));
        server.interact("pilot", "right");
        openPanel();
        server.click("pilot", 19, false);
        assertTold(p, "Vous etes redescendu au sol.");
        assertTold(p, "decharge");
        assertEquals("pilot 0.5 64.0 0.5", server.where("pilot"));
        assertEquals("minecraft:air", at(-2, 94, -3));
    }

    @Test
    void teleportBoardsThenComesDown() {
        Player p = pilot("pilot", 100);
        openPanel();
        // Slot 20 boards the pilot at the spawn 0,95,0, which is the corner -2,94,-3 plus the
        // relative 2,1,3. Pressed again while aboard, it brings the pilot down.
        server.click("pilot", 20, false);
        assertEquals("pilot 0.5 95.0 0.5", server.where("pilot"));
        openPanel();
        server.click("pilot", 20, false);
        assertTold(p, "Vous etes redescendu au sol.");
        assertEquals("pilot 0.5 64.0 0.5", server.where("pilot"));
    }

    @Test
    void setSpawnOnlyAboardStoresTheOffsetAndShowsIt() {
        Player p = pilot("pilot", 100);
        openPanel();
        // Off the ship, slot 22 does nothing. Aboard at -1.5 95 1.5, the block -2,95,1 minus the
        // corner -2,94,-3 gives the stored offset 0,1,4, and the next boarding lands there.
        server.click("pilot", 22, false);
        assertNotTold(p, "Nouveau spawn");
        server.close("pilot");
        server.interact("pilot", "right");
        server.tp("pilot", -1.5, 95, 1.5);
        openPanel();
        server.click("pilot", 22, false);
        assertTold(p, "Nouveau spawn enregistre.");
        assertTrue(slot(4).contains("Spawn (rel.) : 0, 1, 4"), slot(4));
        server.close("pilot");
        server.tp("pilot", 0.5, 64, 0.5);
        server.interact("pilot", "right");
        assertEquals("pilot -1.5 95.0 1.5", server.where("pilot"));
    }

    @Test
    void jumpMovesTheBlocksAlongTheAxisChargesPerBlockAndLandsOnTheSpawn() {
        aboard(20);
        // Slot 24 opens the jump panel, and the clicks there set a distance of 11 at 1.00 per
        // block. Slot 31 jumps: the corner moves from z -3 to z 8, the pilot lands on corner plus
        // spawn at 0,95,11, and the balance is 20 - 11 = 9.00.
        server.click("pilot", 24, false);
        server.click("pilot", 14, false);
        server.click("pilot", 23, false);
        assertTrue(slot(22).startsWith("22 PAPER \"Distance : 11\" | Cout : 11.00 $"), slot(22));
        server.click("pilot", 31, false);
        assertTold(server.getPlayer("pilot"), "Saut de 11 blocs vers Sud (Z+) (-11.00 $).");
        assertEquals("minecraft:air", at(-2, 94, -3));
        assertEquals("minecraft:smooth_quartz", at(-2, 94, 8));
        assertEquals("pilot 0.5 95.0 11.5", server.where("pilot"));
        assertEquals("9.00 $", balance("pilot"));
        // Shorter than the ship: its own place is no collision.
        openPanel();
        // The ship is 6 deep along Z, so a 1-block jump overlaps the box it leaves, and that
        // overlap must not count as a collision. The corner moves from z 8 to 9.
        server.click("pilot", 24, false);
        server.click("pilot", 14, false);
        server.click("pilot", 20, false);
        server.click("pilot", 31, false);
        assertTold(server.getPlayer("pilot"), "Saut de 1 blocs vers Sud (Z+) (-1.00 $).");
        assertEquals("minecraft:smooth_quartz", at(-2, 94, 9));
        openPanel();
        server.click("pilot", 24, false);
        // Slot 35 of the jump panel closes it.
        server.click("pilot", 35, false);
        assertEquals("(no open inventory)", server.view("pilot").get(0));
    }

    @Test
    void jumpDistanceStaysWithinOneAndTheMaximumAtTheConfiguredRate() {
        // At 2 per block the button reads 2.00 $ par bloc. Shift on slot 25 drives the distance to
        // the maximum of 100, costing 200.00, and shift on slot 19 drives it down to the minimum
        // of 1.
        server.as("console", "ssa setconfig costs.space-jump-per-block 2");
        aboard(0);
        assertTrue(slot(24).contains("Cout : 2.00 $ par bloc"), slot(24));
        server.click("pilot", 24, false);
        server.click("pilot", 25, true);
        assertTrue(slot(22).contains("Distance : 100\" | Cout : 200.00 $"), slot(22));
        server.click("pilot", 11, false);
        // The chosen direction button turns lime. Slot 24 then raises the distance from 1 to 11,
        // and the header shows Ouest (X-).
        assertTrue(slot(11).contains("LIME_STAINED_GLASS_PANE"), slot(11));
        server.click("pilot", 19, true);
        assertTrue(slot(22).contains("Distance : 1\""), slot(22));
        server.click("pilot", 24, false);
        assertTrue(slot(4).contains("Direction : Ouest (X-) | Distance : 11"), slot(4));
    }

    @Test
    void jumpIsRefusedTooFarNotAboardShortOfMoneyOrOnACollision() {
        // aboard(5) leaves 5.00, and the default distance is 10. With blocks-per-level set to 8,
        // the level-1 maximum is 8, so 10 is too far. Back at 100, the jump needs 10.00.
        Player p = aboard(5);
        server.click("pilot", 24, false);
        server.as("console", "ssa setconfig space-jump.blocks-per-level 8");
        server.click("pilot", 31, false);
        assertTold(p, "Distance invalide (max 8 blocs au niveau 1).");
        server.as("console", "ssa setconfig space-jump.blocks-per-level 100");

        openPanel();
        server.click("pilot", 24, false);
        server.click("pilot", 31, false);
        assertTold(p, "Fonds insuffisants : 10.00 $ requis, vous avez 5.00 $.");

        server.as("console", "ssa addmoney pilot 100");
        openPanel();
        server.click("pilot", 24, false);
        // The stone lies inside the box the ship would fill after the default jump, so the jump is
        // refused as obstructed.
        server.setblock(10, 96, 0, "STONE");
        server.click("pilot", 31, false);
        assertTold(p, "Zone obstruee");

        openPanel();
        server.click("pilot", 24, false);
        // The pilot is moved to the ground while the panel stays open, so they are no longer
        // aboard. The ship stays put, and the 105.00 balance shows that none of the refused jumps
        // was charged.
        server.tp("pilot", 0.5, 64, 0.5);
        server.click("pilot", 31, false);
        assertTold(p, "Vous devez etre a bord du spaceship.");
        assertEquals("minecraft:smooth_quartz", at(-2, 94, -3));
        assertEquals("105.00 $", balance("pilot"));
    }

    @Test
    void upgradePaysRaisesTheLevelRefreshesTheRemoteAndTheNextSummonGrows() {
        // Slot 25 upgrades for 1000, leaving 150 of the 1150. The remote's lore is rewritten to
        // level 2, and the next upgrade, costing 2000, is refused.
        Player p = pilot("pilot", 1150);
        openPanel();
        server.click("pilot", 25, false);
        assertTold(p, "Spaceship ameliore au niveau 2 (-1000.00 $).");
        assertTrue(server.inv("pilot").get(0).contains("Niveau : 2"));
        assertTrue(slot(25).contains("Lv 2 \u279C 3") && slot(25).contains("GLASS_BOTTLE"), slot(25));
        server.click("pilot", 25, false);
        assertTold(p, "Fonds insuffisants : 2000.00 $ requis, vous avez 150.00 $.");

        server.close("pilot");
        // Left click summons the level-2 ship, 5x4x6, spanning from the corner -2,94,-3 to 2,97,2.
        server.interact("pilot", "left");
        // Level 2 is 5x4x6: the old blocks stay, the new corners are froglights.
        assertEquals("minecraft:verdant_froglight", at(-2, 94, -3));
        assertEquals("minecraft:verdant_froglight", at(2, 97, 2));
        assertEquals("minecraft:smooth_quartz", at(-1, 94, -3));
        assertEquals("minecraft:air", at(2, 94, 0));
        assertEquals("minecraft:quartz_pillar", at(1, 97, 2));
        server.as("pilot", "spaceship list");
        assertTold(p, "- #1 Spaceship #1 Lv2 5x4x6 CHARGE");
    }

    @Test
    void sizesGrowByLevelAndUpgradesStopAtTheFirstLevelThatChangesNothing() {
        pilot("pilot", 0);
        // After setlevel 4, info still reports 4x4x6, with the size for the level above shown as
        // 6x5x8.
        server.as("console", "ssa setlevel pilot 1 4");
        server.as("console", "spaceship info pilot");
        assertTrue(server.getConsole().getMessages().contains("  Taille : 4x4x6 (prochaine : 6x5x8)"));
        server.as("console", "ssa setlevel pilot 1 23");
        openPanel();
        // At level 23 the button offers growth to 16x8x16; at 24 it shows the maximum-level
        // barrier instead.
        assertTrue(slot(25).contains("Ameliorer (Lv 23 \u279C 24)") && slot(25).contains("\u279C 16x8x16"), slot(25));
        server.close("pilot");
        server.as("console", "ssa setlevel pilot 1 24");
        openPanel();
        assertTrue(slot(25).startsWith("25 BARRIER \"\u2728 Niveau maximum atteint\""), slot(25));
    }

    @Test
    void renameTakesTheNextChatLineTrimmedAndCutWithoutBroadcastingIt() {
        Player p = pilot("pilot", 0);
        Player bob = server.join("bob", false);
        openPanel();
        // Slot 31 starts a rename that takes the pilot's next chat line. The line is trimmed and
        // cut to 32 characters, giving Le Faucon Noir des Etoiles Loint, and bob never sees it.
        server.click("pilot", 31, false);
        server.chat("pilot", "  Le Faucon Noir des Etoiles Lointaines  ");
        assertTold(p, "Spaceship renomme : Le Faucon Noir des Etoiles Loint");
        assertNotTold(bob, "Faucon");
        assertTrue(server.inv("pilot").get(0).contains("\"\u2730 Telecommande - Le Faucon Noir des Etoiles Loint\""));
        openPanel();
        server.click("pilot", 31, false);
        // CANCEL aborts the second rename. After that, chat is broadcast normally and the first
        // name stands.
        server.chat("pilot", "CANCEL");
        assertTold(p, "Renommage annule.");
        server.chat("pilot", "Apres");
        assertTold(bob, "<pilot> Apres");
        server.as("pilot", "spaceship list");
        assertTold(p, "#1 Le Faucon Noir des Etoiles Loint");
    }

    @Test
    void deleteNeedsShift() {
        Player p = pilot("pilot", 0);
        openPanel();
        // A plain click on slot 35 only asks for confirmation and leaves the ship in place; shift
        // on the same slot deletes it.
        server.click("pilot", 35, false);
        assertTold(p, "Shift + clic pour confirmer la suppression.");
        server.as("pilot", "spaceship list");
        assertTold(p, "Spaceships de pilot : 1");
        server.click("pilot", 35, true);
        assertTold(p, "Spaceship supprime.");
        server.as("pilot", "spaceship list");
        assertTold(p, "Spaceships de pilot : 0");
    }

    @Test
    void panelItemsNeverMoveDragsAreCancelledOwnInventoryClicksDoNothing() {
        Player p = pilot("pilot", 100);
        openPanel();
        // Neither a click nor a shift click lifts the nether star off slot 4, and dragging a
        // diamond over slot 0 leaves the filler pane in place.
        server.click("pilot", 4, false);
        server.click("pilot", 4, true);
        assertNull(p.getItemOnCursor());
        assertTrue(slot(4).startsWith("4 NETHER_STAR"));
        p.setItemOnCursor(new ItemStack(Material.DIAMOND));
        server.drag("pilot", 0);
        assertTrue(slot(0).startsWith("0 BLACK_STAINED_GLASS_PANE"));
        // Slot 36 lies past the panel, in the pilot's own inventory. The click sends nothing, the
        // remote stays in slot 0, and nothing is summoned.
        server.click("pilot", 36, false);
        assertEquals(List.of(), p.getMessages());
        assertTrue(server.inv("pilot").get(0).startsWith("0 RECOVERY_COMPASS"));
        assertEquals("minecraft:air", at(-2, 94, -3));
    }
}
