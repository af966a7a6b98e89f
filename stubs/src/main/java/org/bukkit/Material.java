// Stand-in for the Paper server API (not the real one): only the materials that DrabeRel, its
// config.yml, the runner and the tests name.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, STONE, CHEST, BARREL, DIAMOND, GOLD_BLOCK,
    SMOOTH_QUARTZ, QUARTZ_PILLAR, WHITE_STAINED_GLASS, VERDANT_FROGLIGHT,
    RECOVERY_COMPASS, BARRIER, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    EMERALD_BLOCK, REDSTONE_BLOCK, RED_CONCRETE, LIME_CONCRETE, ENDER_EYE, ENDER_PEARL,
    EXPERIENCE_BOTTLE, GLASS_BOTTLE, GRAY_DYE, LEVER, REDSTONE_TORCH, NAME_TAG, NETHER_STAR, PAPER,
    RESPAWN_ANCHOR;

    public boolean isAir() { return this == AIR; }

    public BlockData createBlockData() { return new BlockData(this, ""); }

    /** "stone", "STONE" or "minecraft:stone"; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase().replace("MINECRAFT:", "").replace(' ', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
