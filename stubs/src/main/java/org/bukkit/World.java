// Stand-in for the Paper server API (not the real one): one flat world, STONE below y 64 by rule,
// every block that is set stored.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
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
}
