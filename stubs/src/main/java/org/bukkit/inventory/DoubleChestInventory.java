// Stand-in for the Paper server API (not the real one): both halves of a double chest as one
// inventory, the first half's slots then the second's.
package org.bukkit.inventory;

public class DoubleChestInventory extends Inventory {

    private final Inventory first, second;

    public DoubleChestInventory(Inventory first, Inventory second) {
        super(null, 0, "CHEST");
        this.first = first;
        this.second = second;
    }

    @Override public int getSize() { return first.getSize() + second.getSize(); }

    @Override public ItemStack getItem(int slot) {
        return slot < first.getSize() ? first.getItem(slot) : second.getItem(slot - first.getSize());
    }

    @Override public void setItem(int slot, ItemStack item) {
        if (slot < first.getSize()) first.setItem(slot, item);
        else second.setItem(slot - first.getSize(), item);
    }
}
