// Stand-in for the Paper server API (not the real one): a view on one position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

public class Block {

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x; this.y = y; this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public Material getType() { return getBlockData().getMaterial(); }

    /** No physics here, so applyPhysics changes nothing. */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }

    /** A Container for a chest or barrel. Snapshots are not kept apart: the state is live. */
    public BlockState getState(boolean useSnapshot) {
        Inventory inv = world.getContainerInventory(x, y, z);
        return inv != null ? new Container(world.getChestInventory(x, y, z), inv) : new BlockState();
    }
}
