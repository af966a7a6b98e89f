// Stand-in for the Paper server API (not the real one): a chest or barrel and its inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Container extends BlockState {

    private final Inventory inventory;

    public Container(Inventory inventory) { this.inventory = inventory; }

    public Inventory getInventory() { return inventory; }

    public Inventory getSnapshotInventory() { return inventory; }
}
