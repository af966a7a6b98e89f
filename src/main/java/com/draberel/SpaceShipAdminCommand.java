/*
 * Implements the /ssa admin command and its tab completion. onCommand checks the spaceship.admin
 * permission once, shows help for no argument or "help", and routes the lowercased first argument
 * to one handler per subcommand, returning true on every path so the server never prints the
 * command's usage line. Each handler validates its arguments in order and stops at the first
 * failure with a message to the sender. Player names go through resolveOfflinePlayer, and setlevel
 * and setname also go through resolveShip, which checks ownership. Ship data is read and written
 * through the database manager, config edits through the plugin's FileConfiguration, and model
 * editing through the model manager.
 */
package com.draberel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Commande d'administration /ssa. Every subcommand requires spaceship.admin, which is checked once
 * in onCommand.
 */
public class SpaceShipAdminCommand implements CommandExecutor, TabCompleter {

    private final DrabeRel plugin;

    public SpaceShipAdminCommand(DrabeRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("spaceship.admin")) {
            sender.sendMessage(plugin.getConfigManager().msgNoPerm());
            return true;
        }
        // Checked after the permission, so senders without spaceship.admin get only the
        // no-permission message, even for help.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        // Lowercasing makes subcommands case-insensitive, e.g. "ReLoad" reaches handleReload.
        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "list" -> handleList(sender, args);
            case "delete" -> handleDelete(sender, args);
            case "addmoney" -> handleAddMoney(sender, args);
            case "setlevel" -> handleSetLevel(sender, args);
            case "setname" -> handleSetName(sender, args);
            case "setconfig" -> handleSetConfig(sender, args);
            case "getconfig" -> handleGetConfig(sender, args);
            case "loadmodel" -> handleLoadModel(sender, args);
            case "savemodel" -> handleSaveModel(sender);
            case "cancelmodel" -> handleCancelModel(sender);
            default -> sender.sendMessage(ConfigManager.color("&cSous-commande inconnue. /ssa help"));
        }
        return true;
    }

    private void help(CommandSender s) {
        s.sendMessage(ConfigManager.color("&c&l=== SpaceShipAdmin ==="));
        s.sendMessage(ConfigManager.color("&7/ssa reload"));
        s.sendMessage(ConfigManager.color("&7/ssa list [joueur]"));
        s.sendMessage(ConfigManager.color("&7/ssa delete <id>"));
        s.sendMessage(ConfigManager.color("&7/ssa addmoney <joueur> <montant> &8(via Vault)"));
        s.sendMessage(ConfigManager.color("&7/ssa setlevel <joueur> <id> <level>"));
        s.sendMessage(ConfigManager.color("&7/ssa setname <joueur> <id> <nom...>"));
        s.sendMessage(ConfigManager.color("&7/ssa setconfig <chemin> <valeur>"));
        s.sendMessage(ConfigManager.color("&7/ssa getconfig <chemin>"));
        s.sendMessage(ConfigManager.color("&7/ssa loadmodel [nom]"));
        s.sendMessage(ConfigManager.color("&7/ssa savemodel"));
        s.sendMessage(ConfigManager.color("&7/ssa cancelmodel"));
    }

    /**
     * Reloads the config manager first, then the model manager.
     */
    private void handleReload(CommandSender s) {
        plugin.getConfigManager().reload();
        plugin.getModelManager().reload();
        s.sendMessage(ConfigManager.color("&aConfig et modeles recharges."));
    }

    /**
     * With a player argument it lists every ship that player owns in the database; without one it
     * lists only the currently loaded ships, with world and origin.
     */
    private void handleList(CommandSender s, String[] args) {
        if (args.length >= 2) {
            OfflinePlayer p = resolveOfflinePlayer(args[1]);
            if (p == null) {
                s.sendMessage(ConfigManager.color("&cJoueur introuvable."));
                return;
            }
            List<Spaceship> ships = plugin.getDatabaseManager().getSpaceshipsByOwner(p.getUniqueId());
            // Falls back to the typed name when the resolved player has no stored name.
            s.sendMessage(ConfigManager.color("&bShips de &f" + (p.getName() != null ? p.getName() : args[1])
                    + " &b: &f" + ships.size()));
            for (Spaceship ship : ships) {
                s.sendMessage(ConfigManager.color("&7- &f#" + ship.getId() + " &b" + ship.getName()
                        + " &7Lv&f" + ship.getLevel() + " &7Taille&f " + ship.getSizeX() + "x" + ship.getSizeY() + "x" + ship.getSizeZ()));
            }
        } else {
            List<LoadedSpaceship> loaded = plugin.getDatabaseManager().getAllLoaded();
            s.sendMessage(ConfigManager.color("&bSpaceships actuellement charges : &f" + loaded.size()));
            for (LoadedSpaceship l : loaded) {
                Spaceship ship = plugin.getDatabaseManager().getSpaceship(l.getSpaceshipId());
                // Loaded entries whose id has no ship record are skipped without a message, so the
                // printed count can be higher than the number of lines that follow.
                if (ship == null) {
                    continue;
                }
                s.sendMessage(ConfigManager.color("&7- &f#" + ship.getId() + " &b" + ship.getName()
                        + " &7@ " + l.getWorldName() + " " + l.getOriginX() + "," + l.getOriginY() + "," + l.getOriginZ()));
            }
        }
    }

    private void handleDelete(CommandSender s, String[] args) {
        if (args.length < 2) {
            s.sendMessage(ConfigManager.color("&cUsage : /ssa delete <id>"));
            return;
        }
        // The id must parse as a long, e.g. "12a" gives "ID invalide.", and an unknown id is
        // reported before delete is ever called.
        long id;
        try {
            id = Long.parseLong(args[1]);
        } catch (NumberFormatException e) {
            s.sendMessage(ConfigManager.color("&cID invalide."));
            return;
        }
        Spaceship ship = plugin.getDatabaseManager().getSpaceship(id);
        if (ship == null) {
            s.sendMessage(ConfigManager.color("&cShip introuvable."));
            return;
        }
        plugin.getSpaceshipManager().delete(ship);
        s.sendMessage(ConfigManager.color("&aShip #" + id + " supprime."));
    }

    /**
     * Checks run in order: argument count, player, amount, economy availability, then the deposit
     * result, so an unknown player is reported even when the economy is unavailable.
     */
    private void handleAddMoney(CommandSender s, String[] args) {
        if (args.length < 3) {
            s.sendMessage(ConfigManager.color("&cUsage : /ssa addmoney <joueur> <montant>"));
            return;
        }
        OfflinePlayer p = resolveOfflinePlayer(args[1]);
        if (p == null) {
            s.sendMessage(ConfigManager.color("&cJoueur introuvable."));
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            s.sendMessage(ConfigManager.color("&cMontant invalide."));
            return;
        }
        EconomyHook eco = plugin.getEconomy();
        if (!eco.isReady()) {
            s.sendMessage(plugin.getConfigManager().msgVaultUnavailable());
            return;
        }
        if (!eco.deposit(p.getUniqueId(), amount)) {
            s.sendMessage(ConfigManager.color("&cEchec du depot."));
            return;
        }
        // Shows the amount formatted by the economy and the player's stored name, or the typed
        // name when that is null.
        s.sendMessage(ConfigManager.color("&a+" + eco.format(amount) + " depose sur le solde Vault de "
                + (p.getName() != null ? p.getName() : args[1]) + "."));
    }

    /**
     * The player and ship are checked before the level is parsed, so "/ssa setlevel Bob 7 x" on a
     * ship Bob does not own reports the ownership error, not the invalid level.
     */
    private void handleSetLevel(CommandSender s, String[] args) {
        if (args.length < 4) {
            s.sendMessage(ConfigManager.color("&cUsage : /ssa setlevel <joueur> <id> <level>"));
            return;
        }
        Spaceship ship = resolveShip(s, args[1], args[2]);
        if (ship == null) {
            return;
        }
        int level;
        try {
            // Levels below 1 are raised to 1, e.g. "0" or "-3" store level 1, while "abc" is
            // rejected.
            level = Math.max(1, Integer.parseInt(args[3]));
        } catch (NumberFormatException e) {
            s.sendMessage(ConfigManager.color("&cNiveau invalide."));
            return;
        }
        ship.setLevel(level);
        // The changed ship object is written back to the database.
        plugin.getDatabaseManager().updateSpaceship(ship);
        s.sendMessage(ConfigManager.color("&aNiveau de #" + ship.getId() + " : &e" + level));
    }

    private void handleSetName(CommandSender s, String[] args) {
        if (args.length < 4) {
            s.sendMessage(ConfigManager.color("&cUsage : /ssa setname <joueur> <id> <nom...>"));
            return;
        }
        Spaceship ship = resolveShip(s, args[1], args[2]);
        if (ship == null) {
            return;
        }
        // Rejoins every argument from the fourth on with single spaces, so "/ssa setname Bob 7
        // Star Runner" names the ship "Star Runner".
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < args.length; i++) {
            if (i > 3) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        String name = sb.toString();
        // Longer names are cut to their first 32 characters.
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        ship.setName(name);
        plugin.getDatabaseManager().updateSpaceship(ship);
        s.sendMessage(ConfigManager.color("&aShip renomme : &b" + name));
    }

    /** Resout un joueur + ID du ship et verifie l'appartenance. */
    private Spaceship resolveShip(CommandSender s, String playerName, String idStr) {
        // Each failure sends its own message and returns null, and callers simply return on null;
        // ownership compares the ship's owner UUID with the resolved player's UUID.
        OfflinePlayer p = resolveOfflinePlayer(playerName);
        if (p == null) {
            s.sendMessage(ConfigManager.color("&cJoueur introuvable."));
            return null;
        }
        long id;
        try {
            id = Long.parseLong(idStr);
        } catch (NumberFormatException e) {
            s.sendMessage(ConfigManager.color("&cID invalide."));
            return null;
        }
        Spaceship ship = plugin.getDatabaseManager().getSpaceship(id);
        if (ship == null) {
            s.sendMessage(ConfigManager.color("&cShip introuvable."));
            return null;
        }
        if (!ship.getOwnerUuid().equals(p.getUniqueId())) {
            s.sendMessage(ConfigManager.color("&cLe ship #" + id + " n'appartient pas a " + playerName + "."));
            return null;
        }
        return ship;
    }

    /**
     * Everything after the path is joined into one value string before typing, so "/ssa setconfig
     * a.b hello world" stores the string "hello world".
     */
    private void handleSetConfig(CommandSender s, String[] args) {
        if (args.length < 3) {
            s.sendMessage(ConfigManager.color("&cUsage : /ssa setconfig <chemin> <valeur>"));
            return;
        }
        String path = args[1];
        StringBuilder valueB = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (i > 2) {
                valueB.append(' ');
            }
            valueB.append(args[i]);
        }
        Object parsed = parseValue(valueB.toString());
        FileConfiguration cfg = plugin.getConfig();
        // The typed value replaces whatever was at the path in the plugin config, which is saved
        // to disk before ConfigManager is reloaded.
        cfg.set(path, parsed);
        plugin.saveConfig();
        plugin.getConfigManager().reload();
        s.sendMessage(ConfigManager.color("&aConfig &f" + path + " &asetee a &f" + parsed));
    }

    private void handleGetConfig(CommandSender s, String[] args) {
        if (args.length < 2) {
            s.sendMessage(ConfigManager.color("&cUsage : /ssa getconfig <chemin>"));
            return;
        }
        // A path with no value yields null, which the string concatenation prints as "null".
        Object v = plugin.getConfig().get(args[1]);
        s.sendMessage(ConfigManager.color("&b" + args[1] + " &7= &f" + v));
    }

    /** Booleen, puis entier, puis decimal, sinon texte brut. */
    private Object parseValue(String s) {
        // Booleans match case-insensitively, so "TRUE" gives Boolean true; "12" gives Integer 12,
        // "1.5" a Double, "3000000000" overflows int and becomes the Double 3.0E9, and "abc" stays
        // a String.
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(s);
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
        }
        return s;
    }

    private void handleLoadModel(CommandSender s, String[] args) {
        // Model commands need a Player sender because the model manager calls take the player; the
        // console gets "Commande joueur uniquement."
        if (!(s instanceof Player player)) {
            s.sendMessage(ConfigManager.color("&cCommande joueur uniquement."));
            return;
        }
        // Without a name the model "default" is loaded for editing.
        String modelName = args.length >= 2 ? args[1] : "default";
        plugin.getModelManager().loadForEdit(player, modelName);
    }

    private void handleSaveModel(CommandSender s) {
        if (!(s instanceof Player player)) {
            s.sendMessage(ConfigManager.color("&cCommande joueur uniquement."));
            return;
        }
        plugin.getModelManager().saveEdit(player);
    }

    private void handleCancelModel(CommandSender s) {
        if (!(s instanceof Player player)) {
            s.sendMessage(ConfigManager.color("&cCommande joueur uniquement."));
            return;
        }
        plugin.getModelManager().cancelEdit(player);
    }

    /**
     * Online players are looked up first; otherwise the server's cache of known offline players is
     * tried, and a name missing from that cache gives null, which callers report as "Joueur
     * introuvable."
     */
    private OfflinePlayer resolveOfflinePlayer(String name) {
        Player p = plugin.getServer().getPlayer(name);
        if (p != null) {
            return p;
        }
        return plugin.getServer().getOfflinePlayerIfCached(name);
    }

    /**
     * Returns whole candidate lists without filtering by what has been typed; senders without
     * spaceship.admin get no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("spaceship.admin")) {
            return new ArrayList<>();
        }
        if (args.length == 1) {
            return Arrays.asList("help", "reload", "list", "delete", "addmoney", "setlevel", "setname",
                    "setconfig", "getconfig", "loadmodel", "savemodel", "cancelmodel");
        }
        // The second argument of list, addmoney, setlevel and setname suggests the names of online
        // players only.
        if (args.length == 2 && (args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("addmoney")
                || args[0].equalsIgnoreCase("setlevel") || args[0].equalsIgnoreCase("setname"))) {
            List<String> out = new ArrayList<>();
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                out.add(p.getName());
            }
            return out;
        }
        // Ship ids are suggested only when the named owner is online; otherwise control falls
        // through to the empty list at the end.
        if (args.length == 3 && (args[0].equalsIgnoreCase("setlevel") || args[0].equalsIgnoreCase("setname"))) {
            Player target = plugin.getServer().getPlayer(args[1]);
            if (target != null) {
                List<String> out = new ArrayList<>();
                for (Spaceship s : plugin.getDatabaseManager().getSpaceshipsByOwner(target.getUniqueId())) {
                    out.add(String.valueOf(s.getId()));
                }
                return out;
            }
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("loadmodel")) {
            return Arrays.asList("default");
        }
        // A fixed set of config paths is offered, though setconfig itself accepts any path.
        if (args.length == 2 && args[0].equalsIgnoreCase("setconfig")) {
            return Arrays.asList("max-ships-per-player", "default-size.x", "default-size.y", "default-size.z",
                    "summon-offset-y", "safety.check-collision", "safety.min-y-above-player");
        }
        return new ArrayList<>();
    }
}
