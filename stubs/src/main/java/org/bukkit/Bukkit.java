// Stand-in for the Paper server API (not the real one): static calls go to the current server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /** Called by each new server; the last one made is the current one. */
    public static void setServer(Server current) { server = current; }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }

    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static BlockData createBlockData(String data) { return BlockData.parse(data); }

    public static BlockData createBlockData(Material material) { return material.createBlockData(); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }
}
