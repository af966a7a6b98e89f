package com.draberel;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Reagit aux interactions avec une telecommande tenue en main principale :
 *
 * - Clic gauche (air ou bloc) -> Summon (si decharge) / Unload (si deja charge, joueur au sol)
 * - Clic droit (air ou bloc) -> Teleport to Ship (monter) / Teleport down (si deja charge dessus)
 * - Shift + clic droit -> Ouvre le menu parametres
 *
 * On n'utilise PAS l'offhand pour eviter les conflits.
 */
public class RemoteListener implements Listener {

    private final DrabeRel plugin;
    private final SpaceshipManager manager;
    private final RemoteManager remotes;
    private final ConfigManager cfg;

    public RemoteListener(DrabeRel plugin) {
        this.plugin = plugin;
        this.manager = plugin.getSpaceshipManager();
        this.remotes = plugin.getRemoteManager();
        this.cfg = plugin.getConfigManager();
    }

    /**
     * Runs even if an earlier handler cancelled the event.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) {
        // On ne reagit qu'a la main principale pour eviter le double-declenchement.
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack item = event.getItem();
        if (!remotes.isRemote(item)) return;

        Player player = event.getPlayer();
        long shipId = remotes.getShipId(item);
        // getShipId returns -1 for an item without a stored id.
        if (shipId <= 0L) return;

        Spaceship ship = plugin.getDatabaseManager().getSpaceship(shipId);
        if (ship == null) {
            // Bateau supprime entre temps : on retire la telecommande orpheline.
            player.sendMessage(cfg.prefix() + ConfigManager.color("&cCe spaceship n'existe plus, telecommande retiree."));
            // On supprime uniquement l'item tenu a condition qu'il ait toujours le meme id.
            int slot = player.getInventory().getHeldItemSlot();
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            // Clears the slot only if it still holds a remote for this same ship.
            if (plugin.getRemoteManager().isRemote(mainHand) && plugin.getRemoteManager().getShipId(mainHand) == shipId) {
                player.getInventory().setItem(slot, null);
            }
            // Cancelled so the compass's normal use and any block interaction do not also happen.
            event.setCancelled(true);
            return;
        }

        // Verif proprietaire (admin permet).
        if (!ship.getOwnerUuid().equals(player.getUniqueId())
                && !player.hasPermission("spaceship.admin")) {
            player.sendMessage(cfg.msgNotOwner());
            event.setCancelled(true);
            return;
        }

        Action action = event.getAction();

        // Shift + clic droit -> menu parametres (avant tout autre effet).
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            new SpaceshipGUI(plugin, player, ship).open();
            return;
        }

        // Clic gauche (n'importe quelle surface) -> Summon / Unload.
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            handleLeftClick(player, ship);
            return;
        }

        // Clic droit -> Teleport to Ship (si decharge, summon au passage) ou down (si sur le bateau).
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            handleRightClick(player, ship);
        }
    }

    private void handleLeftClick(Player player, Spaceship ship) {
        boolean loaded = manager.isLoaded(ship.getId());
        if (!loaded) {
            manager.summon(player, ship);
        } else if (manager.isPlayerOnShip(player, ship)) {
            // Joueur sur le bateau : on NE decharge PAS. Le bateau reste dans
            // l'etat actuel ; message informatif.
            player.sendMessage(cfg.prefix() + ConfigManager.color("&eUtilisez le clic droit pour redescendre avant de decharger."));
        } else {
            manager.unload(player, ship);
        }
    }

    private void handleRightClick(Player player, Spaceship ship) {
        boolean loaded = manager.isLoaded(ship.getId());
        if (!loaded) {
            // Charge + monte d'un coup.
            if (manager.summon(player, ship)) {
                manager.teleportToShip(player, ship);
            }
        } else if (manager.isPlayerOnShip(player, ship)) {
            manager.teleportDown(player, ship);
        } else {
            manager.teleportToShip(player, ship);
        }
    }
}
