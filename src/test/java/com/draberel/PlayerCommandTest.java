/*
 * Runs /spaceship from players and from the console. Each test checks a subcommand's replies in
 * order, plus the inventory, world and position changes it causes. Players act on their own ships;
 * the admin flag or the spaceship.info.other permission reaches other players' ships. Message
 * lists are compared whole where the order of replies matters.
 */
package com.draberel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /spaceship, from players and the console. */
class PlayerCommandTest extends ServerTest {

    @Test
    void helpBareAndUnknownSubcommand() {
        // The bare command prints the help header. HELP also shows the list, so subcommands match
        // regardless of case.
        Player p = server.join("pilot", false);
        server.as("pilot", "spaceship");
        assertTold(p, "=== DrabeRel ===");
        p.getMessages().clear();
        server.as("pilot", "spaceship HELP");
        assertTold(p, "/spaceship create - creer un nouveau spaceship");
        server.as("pilot", "spaceship fly");
        assertTold(p, "Commande inconnue. /spaceship help");
    }

    @Test
    void createNamesShipsInOrderUpToTheMaximumAndHandsTheRemote() {
        // The console is turned away before any ship exists. With the limit set to 2, the pilot's
        // second ship is #2, a third is refused, and the new remote fills slot 1 beside the first.
        server.as("console", "spaceship create");
        assertTrue(server.getConsole().getMessages().contains("Commande joueur uniquement."));
        server.as("console", "ssa setconfig max-ships-per-player 2");
        Player p = pilot("pilot", 0);
        server.as("pilot", "spaceship create");
        assertTold(p, "Telecommande de Spaceship #2 donnee.");
        server.as("pilot", "spaceship create");
        assertTold(p, "Vous avez deja 2 spaceships (maximum).");
        List<String> inv = server.inv("pilot");
        assertEquals(2, inv.size());
        assertTrue(inv.get(1).startsWith("1 RECOVERY_COMPASS \"\u2730 Telecommande - Spaceship #2\" | ID : #2 | Niveau : 1 | Taille : 4x4x6"), inv.get(1));
    }

    @Test
    void giveChecksItsArgumentsAndOwnershipCleansTheTargetAndGivesOneCopy() {
        Player pilot = pilot("pilot", 0);
        server.join("bob", false);
        // Six refusals in order: missing id, offline player, non-numeric id, unknown ship, a
        // target who does not own the ship, and a target who already holds the remote.
        server.as("pilot", "spaceship give pilot");
        server.as("pilot", "spaceship give ghost 1");
        server.as("pilot", "spaceship give pilot x");
        server.as("pilot", "spaceship give pilot 9");
        server.as("pilot", "spaceship give bob 1");
        server.as("pilot", "spaceship give pilot 1");
        assertEquals(List.of("Usage : /spaceship give <joueur> <id>", "Joueur introuvable (doit etre en ligne).",
                "ID invalide.", "Spaceship introuvable.", "Le spaceship #1 n'appartient pas a bob.",
                "pilot possede deja la telecommande #1 (rien a faire)."), pilot.getMessages());

        // The admin is not bound by ownership, so ship #1 goes to bob. Ship #2 is then created,
        // given and deleted. The last give finds #1 already held and leaves bob with one item,
        // because the stale #2 remote is removed.
        Player admin = server.join("admin", true);
        // bob holds a stale remote of a deleted ship: cleaned before the give.
        server.as("admin", "spaceship give bob 1");
        server.as("pilot", "spaceship create");
        server.as("admin", "spaceship give bob 2");
        server.as("console", "spaceship delete 2");
        server.as("admin", "spaceship give bob 1");
        assertTold(admin, "bob possede deja la telecommande #1");
        assertEquals(1, server.inv("bob").size());
    }

    @Test
    void remoteGivesBackOnlyAMissingRemote() {
        Player p = pilot("pilot", 0);
        // Emptying slot 0 removes the remote, so remote 1 gives it back once and refuses a second
        // copy.
        p.getInventory().setItem(0, null);
        server.as("pilot", "spaceship remote");
        assertTold(p, "Usage : /spaceship remote <id>");
        server.as("pilot", "spaceship remote 1");
        assertTold(p, "Telecommande #1 donnee a pilot.");
        server.as("pilot", "spaceship remote 1");
        assertTold(p, "pilot possede deja la telecommande #1");
        assertEquals(1, server.inv("pilot").size());
    }

    @Test
    void listOwnShipsOthersOnlyForAdminsConsoleMustNameOne() {
        Player p = pilot("pilot", 200);
        // Only #1 is summoned, so the list marks it CHARGE and #2 decharge.
        server.interact("pilot", "left");
        server.as("pilot", "spaceship create");
        p.getMessages().clear();
        server.as("pilot", "spaceship list");
        assertEquals(List.of("Spaceships de pilot : 2", "- #1 Spaceship #1 Lv1 4x4x6 CHARGE",
                "- #2 Spaceship #2 Lv1 4x4x6 decharge"), p.getMessages());
        Player bob = server.join("bob", false);
        server.as("bob", "spaceship list pilot");
        assertTold(bob, "Vous n'avez pas la permission.");
        // The console must name a player. subList(1, 4) skips the first console message and checks
        // these three replies.
        server.as("console", "spaceship list");
        server.as("console", "spaceship list nobody");
        server.as("console", "spaceship list pilot");
        assertEquals(List.of("Specifiez un joueur.", "Joueur introuvable.", "Spaceships de pilot : 2"),
                server.getConsole().getMessages().subList(1, 4));
    }

    @Test
    void infoShowsBalanceStatusCostsAndSpawnOthersNeedInfoOther() {
        Player p = pilot("pilot", 250);
        server.interact("pilot", "left");
        p.getMessages().clear();
        // The summon took 100 of the 250, leaving 150.00. The loaded ship shows its corner, an
        // upgrade cost of 1000.00, the next size 5x4x6, the 100-block jump limit and the 2,1,3
        // spawn.
        server.as("pilot", "spaceship info");
        assertEquals(List.of("== Infos spaceships de pilot (1) ==", "Solde Vault : 150.00 $", "-------------------------",
                "#1 Spaceship #1", "  Statut : CHARGE @ world -2,94,-3", "  Niveau : 1 (upgrade : 1000.00 $)",
                "  Taille : 4x4x6 (prochaine : 5x4x6)", "  Saut max : 100 blocs", "  Spawn (rel.) : 2,1,3"),
                p.getMessages());
        Player bob = server.join("bob", false);
        server.as("bob", "spaceship info pilot");
        assertTold(bob, "Vous n'avez pas la permission.");
        // Granting spaceship.info.other alone is enough for bob to read another player's ships.
        server.perm("bob", "spaceship.info.other");
        server.as("bob", "spaceship info pilot");
        assertTold(bob, "Statut : CHARGE");
    }

    @Test
    void deleteByOwnerBringsDownClearsAndTakesTheRemoteStrangersRefused() {
        Player p = pilot("pilot", 200);
        // The pilot boards first, so the owner's delete must bring him down to 0.5 64 0.5 before
        // it clears the ship and takes the remote.
        server.interact("pilot", "right");
        Player bob = server.join("bob", false);
        server.as("bob", "spaceship delete 1");
        assertTold(bob, "Ce spaceship ne vous appartient pas.");
        server.as("pilot", "spaceship delete abc");
        server.as("pilot", "spaceship delete 1");
        assertTold(p, "ID invalide.");
        assertTold(p, "Spaceship supprime.");
        assertEquals("pilot 0.5 64.0 0.5", server.where("pilot"));
        assertEquals("minecraft:air", at(-2, 94, -3));
        assertEquals(List.of(), server.inv("pilot"));
        server.as("pilot", "spaceship delete 1");
        assertTold(p, "Spaceship introuvable.");
    }

    @Test
    void reloadNeedsItsPermissionAndReadsTheFileAgain() throws Exception {
        Player p = server.join("pilot", false);
        server.as("pilot", "spaceship reload");
        assertTold(p, "Vous n'avez pas la permission.");
        // The default name pattern is changed on disk. After reload, the pilot's first ship, with
        // %n% as 1, is named Croiseur 1.
        Files.writeString(data("config.yml").toPath(),
                Files.readString(data("config.yml").toPath()).replace("Spaceship #%n%", "Croiseur %n%"));
        server.as("console", "spaceship reload");
        assertTrue(server.getConsole().getMessages().contains("Configuration rechargee."));
        server.as("pilot", "spaceship create");
        assertTold(p, "Telecommande de Croiseur 1 donnee.");
    }

    @Test
    void tabCompletesSubcommandsPlayersAndOwnIds() {
        pilot("pilot", 0);
        server.join("bob", false);
        // Subcommands come in this fixed order. Player arguments list online players in join
        // order. Id arguments list only the caller's own ships, so bob and the console get none.
        assertEquals(List.of("help", "create", "give", "remote", "list", "info", "delete", "reload"),
                server.tab("pilot", "spaceship "));
        assertEquals(List.of("pilot", "bob"), server.tab("pilot", "spaceship give "));
        assertEquals(List.of("1"), server.tab("pilot", "spaceship give pilot "));
        assertEquals(List.of("1"), server.tab("pilot", "spaceship delete "));
        assertEquals(List.of(), server.tab("bob", "spaceship remote "));
        assertEquals(List.of(), server.tab("console", "spaceship delete "));
    }
}
