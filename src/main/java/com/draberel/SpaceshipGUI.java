/*
 * Builds and drives a 36-slot chest menu for managing one player's spaceship. open() creates the
 * inventory around a SpaceshipGUIHolder that points back at this panel, fills it with render(),
 * records it with SpaceshipGUIListener and shows it. Later clicks in the menu come back through
 * handleClick, which dispatches on the raw slot to the spaceship manager, database, economy and
 * remote managers. render() redraws every slot from the current state (whether the ship is loaded,
 * whether the player is aboard, balance, level), so actions that keep the menu open call it again.
 * open() must run before any click is handled, because inv is only assigned there.
 */
package com.draberel;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Interface "catalogue" de gestion d'UN spaceship du joueur.
 *
 * <p>Les actions y remplacent les sous-commandes : charger/décharger, se
 * téléporter, définir le spawn, améliorer (paie le coût via l'économie),
 * saut spatial, renommer, supprimer.
 */
public class SpaceshipGUI implements SpaceshipGuiPanel {

    /**
     * Four rows of nine slots; every SLOT_ constant below must stay under 36, and render() fills
     * indices 0 to 35.
     */
    private static final int SIZE = 36; // 4 lignes

    // Slots
    private static final int SLOT_INFO = 4;
    /**
     * Indices are raw slots of the top inventory and are matched against getRawSlot() in
     * handleClick; 19 = 2*9+1 is the third row, second column.
     */
    private static final int SLOT_TOGGLE = 19;       // charger / décharger
    private static final int SLOT_TELEPORT = 20;     // téléporter au ship / redescendre
    private static final int SLOT_SET_SPAWN = 22;    // définir le spawn ici
    private static final int SLOT_SPACE_JUMP = 24;   // saut spatial (GUI dédié)
    private static final int SLOT_UPGRADE = 25;      // amélioration + paiement
    private static final int SLOT_RENAME = 31;
    /**
     * 35 is the bottom-right slot of the fourth row.
     */
    private static final int SLOT_DELETE = 35;

    private final DrabeRel plugin;
    private final Player player;
    private final Spaceship ship;
    /**
     * Created once per panel, so the listener can get from a clicked inventory back to this
     * object's handleClick.
     */
    private final SpaceshipGUIHolder holder;
    /**
     * Null until open() assigns it; render() writes into it.
     */
    private Inventory inv;

    public SpaceshipGUI(DrabeRel plugin, Player player, Spaceship ship) {
        this.plugin = plugin;
        this.player = player;
        this.ship = ship;
        this.holder = new SpaceshipGUIHolder(this);
    }

    public void open() {
        String title = ConfigManager.color(
                "&8\u26F0 &bSpaceship &8\u2014 &f" + ship.getName());
        // The holder, not the changing title, is what the listener checks to recognise this menu;
        // setInventory then lets holder.getInventory() return the same inventory.
        this.inv = Bukkit.createInventory(holder, SIZE, title);
        holder.setInventory(inv);
        render();
        // Maps the player's UUID to this panel, replacing any previous entry for that player.
        SpaceshipGUIListener.registerOpen(player, this);
        player.openInventory(inv);
    }

    /** Le spaceship affiché. */
    public Spaceship getShip() {
        return ship;
    }

    /** Le joueur qui consulte ce panneau. */
    public Player getPlayer() {
        return player;
    }

    private void render() {
        // Filler goes in first, so any slot not set below shows a blank pane; the later setItem
        // calls overwrite their slots.
        for (int i = 0; i < SIZE; i++) inv.setItem(i, filler());

        SpaceshipManager mgr = plugin.getSpaceshipManager();
        boolean loaded = mgr.isLoaded(ship.getId());
        // Being aboard requires the ship to be loaded, so an unloaded ship never shows the
        // teleport-down, set-spawn or space-jump actions.
        boolean onShip = loaded && mgr.isPlayerOnShip(player, ship);

        // --- Fiche du spaceship ---
        inv.setItem(SLOT_INFO, infoItem(loaded));

        // --- Charger / décharger ---
        inv.setItem(SLOT_TOGGLE, item(
                loaded ? Material.REDSTONE_TORCH : Material.LEVER,
                loaded ? "&c\u25A0 Decharger le spaceship" : "&a\u25B6 Invoquer le spaceship",
                loaded ? List.of("&7Les modifications seront sauvegardees.")
                       : List.of("&7Charge le spaceship dans le ciel,",
                                 "&7au-dessus du sol ou vous etes.")));

        // --- Téléporter ---
        inv.setItem(SLOT_TELEPORT, item(
                Material.ENDER_PEARL,
                onShip ? "&a\u2B0B Redescendre au sol" : "&b\u2B06 Teleporter sur le spaceship",
                onShip ? List.of("&7Retourne a votre position au sol.")
                       : List.of("&7Vous teleporte sur le point de spawn",
                                 "&7du spaceship (l'invoque si besoin).")));

        // --- Définir le spawn ---
        if (onShip) {
            inv.setItem(SLOT_SET_SPAWN, item(
                    Material.RESPAWN_ANCHOR,
                    "&e\u2605 Definir le spawn ici",
                    List.of("&7Sauvegarde votre position actuelle",
                            "&7comme nouveau point d'apparition.")));
        } else {
            inv.setItem(SLOT_SET_SPAWN, item(
                    Material.GRAY_DYE,
                    "&8Definir le spawn",
                    List.of("&8(Indisponible : vous n'etes pas",
                            "&8actuellement sur le spaceship)")));
        }

        // --- Améliorer (agrandir) ---
        EconomyHook eco = plugin.getEconomy();
        // Without a ready economy the balance shows as 0 and is only used for display.
        double balance = eco.isReady() ? eco.getBalance(player.getUniqueId()) : 0D;
        double cost = mgr.upgradeCost(ship.getLevel());
        boolean atMax = ship.getLevel() >= ShipSizing.maxUsefulLevel(plugin.getConfigManager());
        // Affordability is false whenever the economy is not ready, whatever the cost; with it
        // ready, a balance of 500 against a cost of 500 passes because of >=.
        boolean canAfford = eco.isReady() && balance >= cost;
        int[] curDim = { ship.getSizeX(), ship.getSizeY(), ship.getSizeZ() };
        // Dimensions for the next level, shown as "current ➜ next" in the lore; at max level this
        // lore is replaced.
        int[] nextDim = ShipSizing.sizeForLevel(plugin.getConfigManager(), ship.getLevel() + 1);
        // The + binds tighter than ?:, so the level suffix only attaches to the non-max names; at
        // level 3 and affordable the name reads "Ameliorer (Lv 3 ➜ 4)" in green with an experience
        // bottle, otherwise grey with a glass bottle.
        inv.setItem(SLOT_UPGRADE, item(
                atMax ? Material.BARRIER
                      : (canAfford ? Material.EXPERIENCE_BOTTLE : Material.GLASS_BOTTLE),
                atMax ? "&8&l\u2728 Niveau maximum atteint"
                      : (canAfford ? "&a&l\u2728 Ameliorer (Lv " : "&7&l\u2728 Ameliorer (Lv ")
                        + ship.getLevel() + " \u279C " + (ship.getLevel() + 1) + ")",
                atMax ? List.of("&7Le ship est deja a sa taille maximale.")
                      : List.of("&7Niveau actuel : &e" + ship.getLevel(),
                                "&7Taille : &f" + curDim[0] + "x" + curDim[1] + "x" + curDim[2]
                                        + " &7\u279C &f" + nextDim[0] + "x" + nextDim[1] + "x" + nextDim[2],
                                "&7Cout : &6" + (eco.isReady() ? eco.format(cost) : cost),
                                "&7Solde : &6" + (eco.isReady() ? eco.format(balance) : "-"),
                                "",
                                canAfford ? "&aClic &7pour ameliorer."
                                          : "&cFonds insuffisants.")));

        // --- Saut Spatial (panneau dédié) ---
        int jumpMax = mgr.spaceJumpMax(ship.getLevel());
        // Space jump is offered only when the player is aboard. The lore quotes the configured
        // rate per block.
        if (onShip) {
            // The per-block rate is spaceJumpCost(1); without a ready economy the raw number is
            // printed instead of a formatted amount.
            inv.setItem(SLOT_SPACE_JUMP, item(
                    Material.ENDER_EYE,
                    "&d&l\u27FC Saut Spatial",
                    List.of("&7Deplace le spaceship le long d'un axe.",
                            "&7Distance max : &f" + jumpMax + " &7blocs",
                            "&7Cout : &6" + (eco.isReady() ? eco.format(mgr.spaceJumpCost(1)) : mgr.spaceJumpCost(1)) + " &7par bloc",
                            "",
                            "&eClic pour ouvrir le panneau de saut.")));
        } else {
            inv.setItem(SLOT_SPACE_JUMP, item(
                    Material.GRAY_DYE,
                    "&8\u27FC Saut Spatial",
                    List.of("&8(Indisponible : vous n'etes pas",
                            "&8actuellement sur le spaceship)")));
        }

        // --- Renommer ---
        inv.setItem(SLOT_RENAME, item(
                Material.NAME_TAG,
                "&e\u270F Renommer",
                List.of("&7Tapez le nouveau nom dans le chat.",
                        "&7Tapez &ccancel &7pour annuler.")));

        // --- Supprimer ---
        inv.setItem(SLOT_DELETE, item(
                Material.BARRIER,
                "&c\u2620 Supprimer le spaceship",
                List.of("&7Suppression definitive (telecommande",
                        "&7incluse). Decharge le ship d'abord.",
                        "&cShift + clic pour confirmer.")));
    }

    /** Fiche récapitulative du spaceship ciblé. */
    private ItemStack infoItem(boolean loaded) {
        // If the item has no meta, a bare nether star with no name or lore is returned.
        ItemStack it = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ConfigManager.color("&b&l\u2730 &f" + ship.getName()));
            EconomyHook eco = plugin.getEconomy();
            double balance = eco.isReady() ? eco.getBalance(player.getUniqueId()) : 0D;
            List<String> lore = new ArrayList<>();
            lore.add(ConfigManager.color("&7ID : &f#" + ship.getId()));
            lore.add(ConfigManager.color("&7Niveau : &e" + ship.getLevel()));
            lore.add(ConfigManager.color("&7Votre solde : &6"
                    + (eco.isReady() ? eco.format(balance) : "-")));
            lore.add(ConfigManager.color("&7Taille : &f" + ship.getSizeX() + "x"
                    + ship.getSizeY() + "x" + ship.getSizeZ()));
            // Spawn coordinates are offsets from the loaded ship's origin, as computed in the
            // set-spawn click handler.
            lore.add(ConfigManager.color("&7Spawn (rel.) : &f" + ship.getSpawnX() + ", "
                    + ship.getSpawnY() + ", " + ship.getSpawnZ()));
            lore.add(ConfigManager.color("&7Statut : " + (loaded ? "&aCHARGE" : "&7decharge")));
            meta.setLore(lore);
            it.setItemMeta(meta);
        }
        return it;
    }

    private ItemStack filler() {
        ItemStack it = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // A single space hides the default item name on hover.
            meta.setDisplayName(" ");
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Colour codes are applied to the name and to each lore line in order; an empty string stays
     * as a blank separator line.
     */
    private ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ConfigManager.color(name));
            List<String> colored = new ArrayList<>(lore.size());
            for (String l : lore) colored.add(ConfigManager.color(l));
            meta.setLore(colored);
            it.setItemMeta(meta);
        }
        return it;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // The listener forwards only clicks in the top inventory, so the raw slot lines up with
        // the SLOT_ constants.
        int slot = event.getRawSlot();
        SpaceshipManager mgr = plugin.getSpaceshipManager();

        switch (slot) {
            case SLOT_TOGGLE -> {
                // When unloading, a player who is aboard is sent down before unload() runs, while
                // the ship is still loaded.
                if (mgr.isLoaded(ship.getId())) {
                    // Décharger : téléporter le joueur au sol si besoin.
                    if (mgr.isPlayerOnShip(player, ship)) {
                        mgr.teleportDown(player, ship);
                    }
                    mgr.unload(player, ship);
                } else {
                    mgr.summon(player, ship);
                }
                // The menu is closed rather than re-rendered, so the next open() shows the new
                // state.
                player.closeInventory();
            }
            case SLOT_TELEPORT -> {
                if (!mgr.isLoaded(ship.getId())) {
                    // The teleport only happens if summoning succeeded.
                    if (mgr.summon(player, ship)) {
                        mgr.teleportToShip(player, ship);
                    }
                } else if (mgr.isPlayerOnShip(player, ship)) {
                    mgr.teleportDown(player, ship);
                } else {
                    mgr.teleportToShip(player, ship);
                }
                player.closeInventory();
            }
            case SLOT_SET_SPAWN -> {
                // The menu may be stale since the player can move after it was drawn, so
                // aboard-status is checked again; clicks on the grey placeholder fall through here
                // and do nothing.
                if (!mgr.isLoaded(ship.getId()) || !mgr.isPlayerOnShip(player, ship)) return;
                LoadedSpaceship loaded = mgr.getLoaded(ship.getId());
                if (loaded == null) return;

                // Offset from the ship origin: a player at block (105, 70, -20) with origin (100,
                // 64, -30) stores spawn (5, 6, 10).
                int rx = player.getLocation().getBlockX() - loaded.getOriginX();
                int ry = player.getLocation().getBlockY() - loaded.getOriginY();
                int rz = player.getLocation().getBlockZ() - loaded.getOriginZ();
                ship.setSpawn(rx, ry, rz);
                // Saved at once; render() then refreshes the spawn line on the info item.
                plugin.getDatabaseManager().updateSpaceship(ship);

                player.sendMessage(plugin.getConfigManager().prefix()
                        + ConfigManager.color("&aNouveau spawn enregistre."));
                render();
            }
            case SLOT_SPACE_JUMP -> {
                // Opening the jump menu replaces this inventory view for the player.
                if (!mgr.isPlayerOnShip(player, ship)) return;
                new SpaceJumpGUI(plugin, player, ship).open();
            }
            case SLOT_UPGRADE -> {
                // The cost is read before upgradeLevel changes the level, so the message pairs the
                // price paid with the new level: from level 2 it shows upgradeCost(2) and "niveau
                // 3".
                double cost = mgr.upgradeCost(ship.getLevel());
                if (mgr.upgradeLevel(player, ship)) {
                    EconomyHook eco = plugin.getEconomy();
                    String costStr = eco.isReady() ? eco.format(cost) : String.valueOf(cost);
                    player.sendMessage(plugin.getConfigManager().prefix()
                            + ConfigManager.color("&aSpaceship ameliore au niveau &e"
                            + ship.getLevel() + " &a(-&6" + costStr + "&a)."));
                    // The remote is refreshed before the redraw so it matches the upgraded ship.
                    refreshHandRemote();
                    render();
                }
            }
            case SLOT_RENAME -> {
                // The pending entry survives closing the inventory and is consumed by the player's
                // next chat message.
                SpaceshipGUIListener.registerPendingRename(player, ship);
                player.closeInventory();
                player.sendMessage(plugin.getConfigManager().prefix()
                        + ConfigManager.color("&eTapez le nouveau nom dans le chat "
                        + "(&ccancel&e pour annuler)."));
            }
            case SLOT_DELETE -> {
                // A plain click only sends a reminder; deletion needs a shift-click.
                if (event.isShiftClick()) {
                    // Supprimer l'enregistrement du spaceship.
                    mgr.delete(ship);
                    player.sendMessage(plugin.getConfigManager().msgDeleted());
                    player.closeInventory();
                } else {
                    player.sendMessage(plugin.getConfigManager().prefix()
                            + ConfigManager.color("&cShift + clic pour confirmer la suppression."));
                }
            }
            // Other slots (info, filler) are ignored; the listener has already cancelled the
            // event.
            default -> { }
        }
    }

    /** Rafraîchit la télécommande en main si elle cible ce spaceship. */
    private void refreshHandRemote() {
        // Only the main-hand item is checked, so a remote held elsewhere is left untouched.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (plugin.getRemoteManager().isRemote(hand)
                && plugin.getRemoteManager().getShipId(hand) == ship.getId()) {
            plugin.getRemoteManager().refreshRemote(hand, ship);
            player.getInventory().setItemInMainHand(hand);
        }
    }
}
