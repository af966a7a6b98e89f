/*
 * Drives the /ssa admin command end to end and checks the exact replies, world blocks, inventories
 * and balances that each subcommand leaves behind. Console replies pile up in one growing list. A
 * test therefore runs several commands in a row and then compares the tail of that list in command
 * order. Several tests first edit config.yml or a model file on disk, then run reload, loadmodel
 * or setconfig so the plugin picks up the new value.
 */
package com.draberel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** /ssa, every subcommand behind spaceship.admin. */
class AdminCommandTest extends ServerTest {

    /**
     * Every line sent to the console during this test, oldest first; tests slice its tail with
     * subList to check several replies in order.
     */
    private List<String> console() { return server.getConsole().getMessages(); }

    /**
     * The last console reply. It throws IndexOutOfBoundsException if the console has received
     * nothing yet.
     */
    private String lastConsole() { return console().get(console().size() - 1); }

    @Test
    void everySubcommandNeedsTheAdminPermission() {
        // This player lacks spaceship.admin, so each of the four lines must be refused exactly
        // once, giving 4 permission messages; that includes the long spaceshipadmin alias with
        // arguments.
        Player p = pilot("pilot", 0);
        for (String line : List.of("ssa", "ssa help", "ssa delete 1", "spaceshipadmin setlevel pilot 1 9")) {
            server.as("pilot", line);
        }
        assertEquals(4, p.getMessages().stream().filter(m -> m.endsWith("Vous n'avez pas la permission.")).count());
        // Tab completion also hides every subcommand from a player without the permission.
        assertEquals(List.of(), server.tab("pilot", "ssa "));
        // Joined with true, this player passes the permission check: the bare alias prints the
        // admin help, and an unknown word gets the help hint.
        Player admin = server.join("admin", true);
        server.as("admin", "spaceshipadmin");
        assertTold(admin, "=== SpaceShipAdmin ===");
        server.as("admin", "ssa nope");
        assertTold(admin, "Sous-commande inconnue. /ssa help");
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        // The summon height offset drops from 30 to 12. After ssa reload, a pilot standing at y 64
        // summons the ship with its corner at y 64 + 12 = 76 instead of 94.
        Files.writeString(data("config.yml").toPath(),
                Files.readString(data("config.yml").toPath()).replace("summon-offset-y: 30", "summon-offset-y: 12"));
        server.as("console", "ssa reload");
        assertEquals("Config et modeles recharges.", lastConsole());
        pilot("pilot", 100);
        server.interact("pilot", "left");
        assertEquals("minecraft:smooth_quartz", at(-2, 76, -3));
    }

    @Test
    void listShowsLoadedShipsOrOnePlayersShips() {
        pilot("pilot", 100);
        server.interact("pilot", "left");
        // Only ship #1 is summoned. #2 exists after create but stays unloaded, so the loaded list
        // has one entry while the per-player list has two.
        server.as("pilot", "spaceship create");
        server.as("console", "ssa list");
        assertEquals(List.of("Spaceships actuellement charges : 1", "- #1 Spaceship #1 @ world -2,94,-3"),
                console().subList(console().size() - 2, console().size()));
        server.as("console", "ssa list pilot");
        assertEquals(List.of("Ships de pilot : 2", "- #1 Spaceship #1 Lv1 Taille 4x4x6", "- #2 Spaceship #2 Lv1 Taille 4x4x6"),
                console().subList(console().size() - 3, console().size()));
        // An unknown name gets a reply instead of an empty list.
        server.as("console", "ssa list ghost");
        assertEquals("Joueur introuvable.", lastConsole());
    }

    @Test
    void deleteClearsALoadedShipAndTakesTheRemote() {
        pilot("pilot", 100);
        server.interact("pilot", "left");
        // Replies are checked in order: no id, a non-numeric id, a real delete, then the same id
        // again once the ship is gone.
        server.as("console", "ssa delete");
        server.as("console", "ssa delete one");
        server.as("console", "ssa delete 1");
        server.as("console", "ssa delete 1");
        assertEquals(List.of("Usage : /ssa delete <id>", "ID invalide.", "Ship #1 supprime.", "Ship introuvable."),
                console().subList(console().size() - 4, console().size()));
        // Deleting a summoned ship clears its blocks from the corner -2,94,-3 and removes the
        // remote from the pilot's inventory.
        assertEquals("minecraft:air", at(-2, 94, -3));
        assertEquals(List.of(), server.inv("pilot"));
    }

    @Test
    void addmoneyDepositsAndReportsBadAmountsUnknownPlayersAndRefusals() {
        pilot("pilot", 0);
        server.as("console", "ssa addmoney pilot");
        server.as("console", "ssa addmoney pilot beaucoup");
        server.as("console", "ssa addmoney ghost 5");
        // A negative amount parses as a number but the deposit is refused, so the reply is Echec
        // du depot rather than Montant invalide. Only 12.5 is deposited, and it is shown with two
        // decimals.
        server.as("console", "ssa addmoney pilot -5");
        server.as("console", "ssa addmoney pilot 12.5");
        assertEquals(List.of("Usage : /ssa addmoney <joueur> <montant>", "Montant invalide.", "Joueur introuvable.",
                "Echec du depot.", "+12.50 $ depose sur le solde Vault de pilot."),
                console().subList(console().size() - 5, console().size()));
        assertEquals("12.50 $", balance("pilot"));
    }

    @Test
    void withoutAnEconomyMoneyCommandsAndPaidSummonsReportVault() throws Exception {
        // Restarts on the same data folder with a null Economy registered in the services manager;
        // the asserts expect every money path to report Vault as unavailable.
        server.stop();
        server = new StandInServer(dir.toFile());
        server.getServicesManager().register(Economy.class, null);
        server.load(new File("target/classes"));
        Player p = pilot("pilot", 0);
        server.as("console", "ssa addmoney pilot 10");
        assertEquals("[SpaceShip] Vault indisponible.", lastConsole());
        // A left click that would summon the ship is refused as well, and the corner block stays
        // air.
        server.interact("pilot", "left");
        assertTold(p, "Vault indisponible.");
        assertEquals("minecraft:air", at(-2, 94, -3));
    }

    @Test
    void setlevelChecksOwnerIdAndLevelAndKeepsAtLeastOne() {
        pilot("pilot", 0);
        // Eight cases in reply order: missing level, unknown player, non-numeric id, unknown id,
        // non-numeric level, a level of -4 that comes out as 1, a ship owned by someone else, and
        // a valid level 5.
        server.as("console", "ssa setlevel pilot 1");
        server.as("console", "ssa setlevel console 1 3");
        server.as("console", "ssa setlevel pilot x 3");
        server.as("console", "ssa setlevel pilot 7 3");
        server.as("console", "ssa setlevel pilot 1 haut");
        server.as("console", "ssa setlevel pilot 1 -4");
        server.join("bob", false);
        server.as("console", "ssa setlevel bob 1 5");
        server.as("console", "ssa setlevel pilot 1 5");
        assertEquals(List.of("Usage : /ssa setlevel <joueur> <id> <level>", "Joueur introuvable.", "ID invalide.",
                "Ship introuvable.", "Niveau invalide.", "Niveau de #1 : 1", "Le ship #1 n'appartient pas a bob.",
                "Niveau de #1 : 5"), console().subList(console().size() - 8, console().size()));
        // The list confirms the stored level changed while the size stays 4x4x6.
        server.as("console", "ssa list pilot");
        assertEquals("- #1 Spaceship #1 Lv5 Taille 4x4x6", lastConsole());
    }

    @Test
    void setnameJoinsTheWordsAndCutsTo32() {
        pilot("pilot", 0);
        // Without a name, only the usage line is shown. With a name, the words are rejoined with
        // single spaces, so the run of spaces collapses, and the result is cut to 32 characters:
        // Le Grand Navire Amiral de la Flo is exactly 32.
        server.as("console", "ssa setname pilot 1");
        server.as("console", "ssa setname pilot 1 Le   Grand Navire Amiral de la Flotte");
        assertEquals(List.of("Usage : /ssa setname <joueur> <id> <nom...>", "Ship renomme : Le Grand Navire Amiral de la Flo"),
                console().subList(console().size() - 2, console().size()));
        server.as("console", "ssa list pilot");
        assertEquals("- #1 Le Grand Navire Amiral de la Flo Lv1 Taille 4x4x6", lastConsole());
    }

    @Test
    void setconfigParsesBooleansWholeNumbersDecimalsAndTextSavesThemAndTheManagersSeeThem() throws Exception {
        // Values are typed from their text: FALSE becomes a boolean, 1 a whole number, 2.5 a
        // decimal, and the rest of the line stays text with its %n% placeholder. A missing value
        // only prints the usage.
        server.as("console", "ssa setconfig safety.check-collision FALSE");
        server.as("console", "ssa setconfig max-ships-per-player 1");
        server.as("console", "ssa setconfig costs.summon 2.5");
        server.as("console", "ssa setconfig default-ship-name Navire de %n%");
        server.as("console", "ssa setconfig costs.summon");
        assertEquals("Usage : /ssa setconfig <chemin> <valeur>", lastConsole());
        String file = Files.readString(data("config.yml").toPath());
        // The file on disk must hold each new value, so setconfig saves to disk and does not just
        // change the value in memory.
        assertTrue(file.contains("check-collision: false") && file.contains("max-ships-per-player: 1")
                && file.contains("summon: 2.5") && file.contains("default-ship-name: Navire de %n%"), file);
        server.as("console", "ssa getconfig costs.summon");
        assertEquals("costs.summon = 2.5", lastConsole());
        server.as("console", "ssa getconfig");
        assertEquals("Usage : /ssa getconfig <chemin>", lastConsole());

        // The new settings take effect here. The remote reads Navire de 1, and a second create
        // hits the limit of 1. Collision checks are off, so the stone at 0,96,0 inside the ship
        // box does not block the summon. The summon costs 2.5, leaving 10 - 2.5 = 7.50.
        Player p = pilot("pilot", 10);
        assertTrue(server.inv("pilot").get(0).contains("Telecommande - Navire de 1"));
        server.as("pilot", "spaceship create");
        assertTold(p, "Vous avez deja 1 spaceships (maximum).");
        server.setblock(0, 96, 0, "STONE");
        server.interact("pilot", "left");
        assertTold(p, "invoque");
        assertEquals("7.50 $", balance("pilot"));
    }

    @Test
    void savedDefaultModelKeepsItsSpawnAndIsTheTemplateOfTheNextCreate() throws Exception {
        Player admin = server.join("admin", true);
        // From the console, loadmodel needs a player. The admin then gets the model placed with
        // its corner at -2,94,-3, and a second load is refused while that session is open.
        server.as("console", "ssa loadmodel");
        assertEquals("Commande joueur uniquement.", lastConsole());
        server.as("admin", "ssa loadmodel");
        assertTold(admin, "Modele default charge en x=-2 y=94 z=-3. Editez puis /ssa savemodel.");
        server.as("admin", "ssa loadmodel");
        assertTold(admin, "Vous avez deja une session d'edition.");
        // The gold block sits at offset 1,1,2 from the model corner; saving stores it and clears
        // the placed model.
        server.setblock(-1, 95, -1, "GOLD_BLOCK");
        server.as("admin", "ssa savemodel");
        assertTold(admin, "Modele default sauvegarde.");
        assertEquals("minecraft:air", at(-2, 94, -3));

        File model = data("models/default.json");
        // The spawn is edited on disk to 1,1,1. Loading and saving again must keep that value
        // rather than reset it to the old 2,1,3.
        Files.writeString(model.toPath(), Files.readString(model.toPath()).replace("\"spawn\":[2,1,3]", "\"spawn\":[1,1,1]"));
        server.as("admin", "ssa loadmodel default");
        server.as("admin", "ssa savemodel");
        assertTrue(Files.readString(model.toPath()).contains("\"spawn\":[1,1,1]"));

        // The pilot's ship is created after the save, so it copies the new default. Its corner is
        // 20-2, 94, 20-3 = 18,94,17, so the gold block lands at 19,95,19 and the spawn 1,1,1 puts
        // the pilot at 19.5 95 18.5.
        pilot("pilot", 100);
        server.tp("pilot", 20.5, 64, 20.5);
        server.interact("pilot", "right");
        assertEquals("minecraft:gold_block", at(19, 95, 19));
        assertEquals("pilot 19.5 95.0 18.5", server.where("pilot"));
    }

    @Test
    void cancelmodelClearsWithoutSavingAndAnObstructedPlaceIsRefused() {
        Player admin = server.join("admin", true);
        server.as("admin", "ssa cancelmodel");
        assertTold(admin, "Aucune session active.");
        // The stone at 0,96,0 lies inside the box the model would fill, so loadmodel refuses.
        // Forty blocks away, the navette model places with its corner at 38,94,37.
        server.setblock(0, 96, 0, "STONE");
        server.as("admin", "ssa loadmodel navette");
        assertTold(admin, "Zone obstruee, deplacez-vous puis reessayez.");
        server.tp("admin", 40.5, 64, 40.5);
        server.as("admin", "ssa loadmodel navette");
        assertEquals("minecraft:smooth_quartz", at(38, 94, 37));
        // Cancelling clears the placed blocks and writes no model file; afterwards, savemodel
        // finds no session.
        server.as("admin", "ssa cancelmodel");
        assertTold(admin, "Session d'edition annulee.");
        assertEquals("minecraft:air", at(38, 94, 37));
        assertFalse(data("models/navette.json").exists());
        server.as("admin", "ssa savemodel");
        assertTold(admin, "Aucune session d'edition active.");
    }

    @Test
    void tabCompletesSubcommandsPlayersIdsAndConfigPaths() {
        pilot("pilot", 0);
        server.join("admin", true);
        // An admin sees all 12 subcommands. Argument positions complete online players in join
        // order, the named player's ship ids, model names and config paths.
        assertEquals(12, server.tab("admin", "ssa ").size());
        assertEquals(List.of("pilot", "admin"), server.tab("admin", "ssa addmoney "));
        assertEquals(List.of("1"), server.tab("admin", "ssa setname pilot "));
        assertEquals(List.of("default"), server.tab("console", "ssa loadmodel "));
        assertTrue(server.tab("console", "ssa setconfig ").contains("safety.check-collision"));
    }
}
