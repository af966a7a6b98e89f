// Stand-in for the Paper server API (not the real one): a player of the stand-in server. Messages
// are printed with colour codes removed and kept for tests.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A concrete player whose state is in plain fields. openInventory and closeInventory fire
 * InventoryCloseEvent through the server's plugin manager. Unlike Paper, the cursor item is null
 * until set, not an AIR stack.
 */
public class Player implements CommandSender, OfflinePlayer, HumanEntity {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> granted = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private Location location;
    private boolean op;
    private boolean online;
    private boolean sneaking;
    private InventoryView openView;
    private ItemStack cursor;

    public Player(Server server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    public void setOnline(boolean online) { this.online = online; }

    @Override
    public void sendMessage(String message) {
        String plain = Server.plain(message);
        messages.add(plain);
        server.print("[" + name + "] " + plain);
    }

    /** Every message received, colour codes removed. */
    public List<String> getMessages() { return messages; }

    /** An op holds what is declared op or true, and anything undeclared; others what is declared true. */
    @Override
    public boolean hasPermission(String permission) {
        if (granted.contains(permission)) return true;
        String def = server.getPermissionDefault(permission);
        if (def == null || def.equals("op")) return op;
        return def.equals("true");
    }

    public void addPermission(String permission) { granted.add(permission); }
    public void setOp(boolean op) { this.op = op; }

    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Unlike Paper, no PlayerTeleportEvent is fired, so the move cannot be cancelled, and the
     * result is always true.
     */
    public boolean teleport(Location target) { location = target.clone(); return true; }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public PlayerInventory getInventory() { return inventory; }

    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }

    /** The open inventory view, or null when none is open. */
    public InventoryView getOpenInventory() { return openView; }

    /** Closes the open inventory first. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        InventoryView view = openView;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
