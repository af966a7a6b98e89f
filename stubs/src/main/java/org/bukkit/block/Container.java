// Stand-in for the Paper server API (not the real one): a chest or barrel and its inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Container extends BlockState {

    private final Inventory inventory, own;

    /** {@code inventory} takes in both halves of a double chest, {@code own} only this block's. */
    public Container(Inventory inventory, Inventory own) { this.inventory = inventory; this.own = own; }

    public Inventory getInventory() { return inventory; }

    public Inventory getSnapshotInventory() { return own; }
}
