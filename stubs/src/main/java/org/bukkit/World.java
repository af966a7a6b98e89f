// Stand-in for the Paper server API (not the real one): one flat world, STONE below y 64 by rule,
// every block that is set stored.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class World {

    private record Pos(int x, int y, int z) {}

    /** An item lying on the ground. */
    public record Drop(Location location, ItemStack item) {}

    private final String name;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, Inventory> containers = new HashMap<>();
    private final List<Drop> drops = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getBlockData(x, y, z).getMaterial().isAir()) return y;
        }
        return getMinHeight();
    }

    public void dropItemNaturally(Location location, ItemStack item) { drops.add(new Drop(location.clone(), item)); }

    public List<Drop> getDrops() { return drops; }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData set = blocks.get(new Pos(x, y, z));
        if (set != null) return set;
        return (y < 64 ? Material.STONE : Material.AIR).createBlockData();
    }

    /** Replacing a block drops the inventory it held. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        blocks.put(new Pos(x, y, z), data);
        containers.remove(new Pos(x, y, z));
    }

    /** The inventory of a chest or barrel, kept with the block; null for other blocks. */
    public Inventory getContainerInventory(int x, int y, int z) {
        Material m = getBlockData(x, y, z).getMaterial();
        if (m != Material.CHEST && m != Material.BARREL) return null;
        return containers.computeIfAbsent(new Pos(x, y, z), p -> new Inventory(null, 27, m.name()));
    }

    /**
     * A chest's inventory as its state shows it: with type=left or type=right and the other half
     * beside it (the left half's partner lies clockwise of its facing), both halves, the right one
     * first; else the block's own.
     */
    public Inventory getChestInventory(int x, int y, int z) {
        Inventory own = getContainerInventory(x, y, z);
        String type = property(x, y, z, "type");
        int facing = List.of("north", "east", "south", "west").indexOf(property(x, y, z, "facing"));
        if (facing < 0 || !(type.equals("left") || type.equals("right"))) return own;
        int side = (facing + (type.equals("left") ? 1 : 3)) % 4;
        int px = x + new int[] {0, 1, 0, -1}[side], pz = z + new int[] {-1, 0, 1, 0}[side];
        Inventory other = getContainerInventory(px, y, pz);
        if (other == null || !property(px, y, pz, "type").equals(type.equals("left") ? "right" : "left")) return own;
        return type.equals("right") ? new DoubleChestInventory(own, other) : new DoubleChestInventory(other, own);
    }

    private String property(int x, int y, int z, String key) {
        String state = getBlockData(x, y, z).getAsString();
        for (String pair : state.replaceAll(".*\\[|\\]", "").split(","))
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        return "";
    }
}
