// Stand-in for the Paper server API (not the real one): an open inventory above the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final Player player;

    public InventoryView(Inventory top, Inventory bottom, Player player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Player getPlayer() { return player; }

    /** The inventory that holds a raw slot, or null outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        return rawSlot < top.getSize() + bottom.getSize() ? bottom : null;
    }

    /** The slot a raw slot stands for inside its own inventory. */
    public int convertSlot(int rawSlot) { return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(); }
}
