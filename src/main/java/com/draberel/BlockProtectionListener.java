package com.draberel;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Protege les spaceships charges : seul le proprietaire (ou spaceship.admin)
 * peut casser ou poser un bloc a l'interieur. Les modifications du proprietaire
 * sont capturees au prochain dechargement.
 */
public class BlockProtectionListener implements Listener {

    private final DrabeRel plugin;

    public BlockProtectionListener(DrabeRel plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (isDenied(event.getPlayer(), event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (isDenied(event.getPlayer(), event.getBlock())) event.setCancelled(true);
    }

    /** Vrai (et message envoye) si le bloc est dans un bateau charge d'un autre joueur. */
    private boolean isDenied(Player player, Block block) {
        SpaceshipManager.LoadedShipOwnerInfo info = plugin.getSpaceshipManager()
                .findShipOwnerAt(block.getWorld(), block.getX(), block.getY(), block.getZ());
        if (info == null || info.ownerUuid().equals(player.getUniqueId())
                || player.hasPermission("spaceship.admin")) return false;
        player.sendMessage(plugin.getConfigManager().msgNotOwner());
        return true;
    }
}
