/*
 * Handles the /spaceship command and its tab completion. onCommand sends the first argument,
 * case-insensitively, to one handler per subcommand, and each handler checks the sender type and
 * permissions, reads ships through the database manager and answers with color-coded chat
 * messages. Remotes are item stacks that the remote manager builds and recognises. The give and
 * remote subcommands use them to return a lost remote without duplicating one the player already
 * holds. Tab completion offers subcommand names, online player names, or the ship ids owned by the
 * relevant player.
 */
package com.draberel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SpaceShipCommand implements CommandExecutor, TabCompleter {

    private final DrabeRel plugin;

    public SpaceShipCommand(DrabeRel plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the help text is shown, so args[0] below is never read from an empty
        // array.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }

        // onCommand always returns true, even for unknown subcommands, so Bukkit never prints the
        // plugin.yml usage line.
        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(sender);
            case "give" -> handleGive(sender, args);
            case "remote" -> handleRemoteSelf(sender, args);
            case "list" -> handleList(sender, args);
            case "info" -> handleInfo(sender, args);
            case "delete" -> handleDelete(sender, args);
            case "reload" -> handleReload(sender);
            default -> sender.sendMessage(ConfigManager.color("&cCommande inconnue. /spaceship help"));
        }
        return true;
    }

    private void help(CommandSender s) {
        s.sendMessage(ConfigManager.color("&b&l=== DrabeRel ==="));
        s.sendMessage(ConfigManager.color("&7/spaceship create &8- creer un nouveau spaceship"));
        s.sendMessage(ConfigManager.color("&7/spaceship give <joueur> <id> &8- recuperer une telecommande perdue"));
        s.sendMessage(ConfigManager.color("&7/spaceship remote <id> &8- recuperer sa propre telecommande"));
        s.sendMessage(ConfigManager.color("&7/spaceship list [joueur] &8- lister les spaceships"));
        s.sendMessage(ConfigManager.color("&7/spaceship info [joueur] &8- infos detaillees"));
        s.sendMessage(ConfigManager.color("&7/spaceship delete <id> &8- supprimer un spaceship"));
        s.sendMessage(ConfigManager.color("&7/spaceship reload &8- recharger la config"));
        s.sendMessage(ConfigManager.color("&7Telecommande : "));
        s.sendMessage(ConfigManager.color("&7  &eClic gauche &8: invoquer / decharger"));
        s.sendMessage(ConfigManager.color("&7  &eClic droit &8: monter / redescendre"));
        s.sendMessage(ConfigManager.color("&7  &eShift + droit &8: parametres"));
    }

    /**
     * Only a player with spaceship.create can create a ship. The new ship's remote is handed over
     * right away.
     */
    private void handleCreate(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ConfigManager.color("&cCommande joueur uniquement."));
            return;
        }
        if (!player.hasPermission("spaceship.create")) {
            player.sendMessage(plugin.getConfigManager().msgNoPerm());
            return;
        }
        long id = plugin.getSpaceshipManager().createNewSpaceship(player);
        // A negative id means no ship was created. The method returns here without sending any
        // message of its own.
        if (id < 0) return;
        // The ship is read back from the database by its new id, so the remote is built from the
        // stored record.
        Spaceship ship = plugin.getDatabaseManager().getSpaceship(id);
        if (ship == null) {
            sender.sendMessage(ConfigManager.color("&cErreur interne : ship introuvable apres creation."));
            return;
        }
        giveRemote(player, ship);
        player.sendMessage(plugin.getConfigManager().msgGiven(ship.getName()));
    }

    /**
     * The checks run in this order: argument count, permission, online target, numeric id, ship
     * exists, ownership. A sender without permission who also gives too few arguments sees the
     * usage message rather than the permission message.
     */
    private void handleGive(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ConfigManager.color("&cUsage : /spaceship give <joueur> <id>"));
            return;
        }
        if (!sender.hasPermission("spaceship.give")) {
            sender.sendMessage(plugin.getConfigManager().msgNoPerm());
            return;
        }
        // Bukkit's getPlayer(String) also matches by name prefix, so a partial name can resolve to
        // an online player.
        Player target = plugin.getServer().getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(ConfigManager.color("&cJoueur introuvable (doit etre en ligne)."));
            return;
        }
        long id;
        try {
            id = Long.parseLong(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ConfigManager.color("&cID invalide."));
            return;
        }
        Spaceship ship = plugin.getDatabaseManager().getSpaceship(id);
        if (ship == null) {
            sender.sendMessage(ConfigManager.color("&cSpaceship introuvable."));
            return;
        }
        // A sender without spaceship.admin can only give a remote to the ship's owner. For
        // example, if ship #5 belongs to A, then "give B 5" is refused, while an admin may hand
        // any ship's remote to anyone.
        if (!ship.getOwnerUuid().equals(target.getUniqueId()) && !sender.hasPermission("spaceship.admin")) {
            sender.sendMessage(ConfigManager.color("&cLe spaceship #" + id + " n'appartient pas a "
                    + target.getName() + "."));
            return;
        }
        // nettoyage des telecommandes du joueur avant le don
        plugin.getSpaceshipManager().sanitizePlayerRemotes(target);

        // ne pas redonner si le joueur possede deja la telecommande de ce spaceship
        int existing = countRemotes(target, id);
        // The count is taken after sanitizing, so remotes removed by that step are not counted.
        // Any one match stops a duplicate remote from being given.
        if (existing >= 1) {
            sender.sendMessage(ConfigManager.color("&7" + target.getName()
                    + " possede deja la telecommande #" + id + " (rien a faire)."));
            return;
        }

        giveRemote(target, ship);
        sender.sendMessage(ConfigManager.color("&aTelecommande #" + id + " donnee a "
                + target.getName() + "."));
        // This is a reference comparison. When a player gives to themselves, for example through
        // the remote subcommand, sender and target are the same object, so only the sender message
        // is sent.
        if (target != sender) {
            target.sendMessage(plugin.getConfigManager().prefix()
                    + ConfigManager.color("&aTelecommande &b" + ship.getName() + " &arendue."));
        }
    }

    /**
     * Rewrites the arguments into "give <own name> <id>". The request therefore goes through every
     * give check, including the spaceship.give permission and the rule that the ship must be owned
     * by that player.
     */
    private void handleRemoteSelf(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ConfigManager.color("&cCommande joueur uniquement."));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(ConfigManager.color("&cUsage : /spaceship remote <id>"));
            return;
        }
        handleGive(sender, new String[]{"give", player.getName(), args[1]});
    }

    /**
     * Scans every inventory slot, skips empty slots and items that are not remotes, and counts the
     * remotes whose stored ship id equals id.
     */
    private int countRemotes(Player p, long id) {
        int n = 0;
        for (ItemStack it : p.getInventory().getContents()) {
            if (it == null) continue;
            if (!plugin.getRemoteManager().isRemote(it)) continue;
            long sid = plugin.getRemoteManager().getShipId(it);
            if (sid == id) n++;
        }
        return n;
    }

    /**
     * addItem returns the parts it could not place. If there are any, the remote is dropped at the
     * player's location instead, so the player gets it even with a full inventory.
     */
    private void giveRemote(Player target, Spaceship ship) {
        ItemStack remote = plugin.getRemoteManager().buildRemote(ship);
        HashMap<Integer, ItemStack> remaining = target.getInventory().addItem(remote);
        if (!remaining.isEmpty()) target.getWorld().dropItemNaturally(target.getLocation(), remote);
    }

    /**
     * With no argument, lists the sender's own ships, which only a player can do. With a player
     * argument, the sender needs spaceship.admin, and the name is resolved to an online player or
     * a cached offline one.
     */
    private void handleList(CommandSender sender, String[] args) {
        UUID target;
        String name;
        if (args.length >= 2) {
            if (!sender.hasPermission("spaceship.admin")) {
                sender.sendMessage(plugin.getConfigManager().msgNoPerm());
                return;
            }
            OfflinePlayer p = resolveOfflinePlayer(args[1]);
            if (p == null) {
                sender.sendMessage(ConfigManager.color("&cJoueur introuvable."));
                return;
            }
            target = p.getUniqueId();
            // A cached offline profile can have a null name, so the typed argument is shown
            // instead.
            name = p.getName() != null ? p.getName() : args[1];
        } else {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ConfigManager.color("&cSpecifiez un joueur."));
                return;
            }
            target = p.getUniqueId();
            name = p.getName();
        }
        List<Spaceship> ships = plugin.getDatabaseManager().getSpaceshipsByOwner(target);
        sender.sendMessage(ConfigManager.color("&bSpaceships de &f" + name + " &b: &f" + ships.size()));
        for (Spaceship s : ships) {
            // The load state comes from the spaceship manager, not from the stored record.
            boolean loaded = plugin.getSpaceshipManager().isLoaded(s.getId());
            sender.sendMessage(ConfigManager.color("&7- &f#" + s.getId()
                    + " &b" + s.getName()
                    + " &7Lv&f" + s.getLevel()
                    + " &7" + s.getSizeX() + "x" + s.getSizeY() + "x" + s.getSizeZ()
                    + " &7" + (loaded ? "&aCHARGE" : "&8decharge")));
        }
    }

    /**
     * Looking at another player's ships is allowed with either spaceship.info.other or
     * spaceship.admin.
     */
    private void handleInfo(CommandSender sender, String[] args) {
        UUID target;
        String name;
        if (args.length >= 2) {
            if (!sender.hasPermission("spaceship.info.other") && !sender.hasPermission("spaceship.admin")) {
                sender.sendMessage(plugin.getConfigManager().msgNoPerm());
                return;
            }
            OfflinePlayer p = resolveOfflinePlayer(args[1]);
            if (p == null) {
                sender.sendMessage(ConfigManager.color("&cJoueur introuvable."));
                return;
            }
            target = p.getUniqueId();
            name = p.getName() != null ? p.getName() : args[1];
        } else {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(ConfigManager.color("&cSpecifiez un joueur."));
                return;
            }
            target = p.getUniqueId();
            name = p.getName();
        }
        List<Spaceship> ships = plugin.getDatabaseManager().getSpaceshipsByOwner(target);
        EconomyHook eco = plugin.getEconomy();
        // When the economy hook is not ready, the balance is left at 0 and the line shows "-".
        double balance = eco.isReady() ? eco.getBalance(target) : 0;
        sender.sendMessage(ConfigManager.color("&b&l== Infos spaceships de &f"
                + name + " &b&l(" + ships.size() + ") =="));
        sender.sendMessage(ConfigManager.color("&7Solde Vault : &6"
                + (eco.isReady() ? eco.format(balance) : "-")));
        for (Spaceship s : ships) {
            LoadedSpaceship loaded =
                    plugin.getSpaceshipManager().getLoaded(s.getId());
            String status;
            if (loaded != null) {
                status = "&aCHARGE &7@ " + loaded.getWorldName()
                        + " " + loaded.getOriginX() + "," + loaded.getOriginY()
                        + "," + loaded.getOriginZ();
            } else {
                status = "&8decharge";
            }
            // The upgrade cost and the jump range are computed from the current level, and the
            // next size from level + 1. Without a ready economy the cost is printed as a raw
            // double, for example "1500.0".
            double cost = plugin.getSpaceshipManager().upgradeCost(s.getLevel());
            // The returned array is read as X, Y and Z at indices 0, 1 and 2.
            int[] nextSize = ShipSizing.sizeForLevel(
                    plugin.getConfigManager(), s.getLevel() + 1);
            int jumpMax = plugin.getSpaceshipManager().spaceJumpMax(s.getLevel());
            sender.sendMessage(ConfigManager.color("&7-------------------------"));
            sender.sendMessage(ConfigManager.color("&b#" + s.getId() + " &f" + s.getName()));
            sender.sendMessage(ConfigManager.color("  &7Statut : " + status));
            sender.sendMessage(ConfigManager.color("  &7Niveau : &e" + s.getLevel()
                    + " &7(upgrade : &6" + (eco.isReady() ? eco.format(cost) : cost) + "&7)"));
            sender.sendMessage(ConfigManager.color("  &7Taille : &f" + s.getSizeX() + "x" + s.getSizeY() + "x" + s.getSizeZ()
                    + " &7(prochaine : &f" + nextSize[0] + "x" + nextSize[1] + "x" + nextSize[2] + "&7)"));
            sender.sendMessage(ConfigManager.color("  &7Saut max : &f" + jumpMax + " &7blocs"));
            sender.sendMessage(ConfigManager.color("  &7Spawn (rel.) : &f" + s.getSpawnX() + "," + s.getSpawnY() + "," + s.getSpawnZ()));
        }
        // The header has already been printed with a count of (0), and this line follows it.
        if (ships.isEmpty()) {
            sender.sendMessage(ConfigManager.color("&7Aucun spaceship."));
        }
    }

    /**
     * The ship is looked up before ownership is checked, so an unknown id always reports
     * "introuvable", whatever the sender's permissions.
     */
    private void handleDelete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ConfigManager.color("&cUsage : /spaceship delete <id>"));
            return;
        }
        long id;
        try {
            id = Long.parseLong(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ConfigManager.color("&cID invalide."));
            return;
        }
        Spaceship ship = plugin.getDatabaseManager().getSpaceship(id);
        if (ship == null) {
            sender.sendMessage(ConfigManager.color("&cSpaceship introuvable."));
            return;
        }
        // An admin always passes this check. Anyone else must be a Player whose UUID equals the
        // ship's owner, so the console without spaceship.admin is refused.
        if (!sender.hasPermission("spaceship.admin")
                && (!(sender instanceof Player p) || !ship.getOwnerUuid().equals(p.getUniqueId()))) {
            sender.sendMessage(plugin.getConfigManager().msgNotOwner());
            return;
        }
        plugin.getSpaceshipManager().delete(ship);
        sender.sendMessage(plugin.getConfigManager().msgDeleted());
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("spaceship.reload")) {
            sender.sendMessage(plugin.getConfigManager().msgNoPerm());
            return;
        }
        // The config is reloaded before the models, so the model reload runs after the new config
        // has been loaded.
        plugin.getConfigManager().reload();
        plugin.getModelManager().reload();
        sender.sendMessage(ConfigManager.color("&aConfiguration rechargee."));
    }

    /**
     * An online player is preferred. Otherwise getOfflinePlayerIfCached returns a profile only if
     * the server has it cached, and null otherwise, which the callers report as "Joueur
     * introuvable".
     */
    private OfflinePlayer resolveOfflinePlayer(String name) {
        Player p = plugin.getServer().getPlayer(name);
        if (p != null) return p;
        return plugin.getServer().getOfflinePlayerIfCached(name);
    }

    /**
     * Returns an empty list instead of null when nothing applies, so Bukkit does not fall back to
     * suggesting player names. The suggestions are not filtered by what has been typed so far.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Arrays.asList("help", "create", "give", "remote", "list", "info", "delete", "reload");
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("list")
                || args[0].equalsIgnoreCase("info"))) {
            List<String> out = new ArrayList<>();
            for (Player p : plugin.getServer().getOnlinePlayers()) out.add(p.getName());
            return out;
        }
        // For the console this branch yields nothing and falls through to the empty list.
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("remote"))) {
            if (sender instanceof Player p) {
                List<String> out = new ArrayList<>();
                for (Spaceship s : plugin.getDatabaseManager().getSpaceshipsByOwner(p.getUniqueId())) {
                    out.add(String.valueOf(s.getId()));
                }
                return out;
            }
        }
        // The third argument of give is completed with the ids owned by the player named in the
        // second argument, and only when that player is online.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            Player target = plugin.getServer().getPlayer(args[1]);
            if (target != null) {
                List<String> out = new ArrayList<>();
                for (Spaceship s : plugin.getDatabaseManager().getSpaceshipsByOwner(target.getUniqueId())) {
                    out.add(String.valueOf(s.getId()));
                }
                return out;
            }
        }
        return new ArrayList<>();
    }
}
