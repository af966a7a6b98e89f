// Stand-in for the Paper server API (not the real one): a material and its properties, printed
// as minecraft:name[props].
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {

    private final Material material;
    private final String properties;

    public BlockData(Material material, String properties) {
        this.material = material;
        this.properties = properties;
    }

    public Material getMaterial() { return material; }

    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase() + (properties.isEmpty() ? "" : "[" + properties + "]");
    }

    /** Reads back getAsString(); an unknown name throws IllegalArgumentException. */
    public static BlockData parse(String s) {
        int bracket = s.indexOf('[');
        String name = bracket < 0 ? s : s.substring(0, bracket);
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown block data: " + s);
        return new BlockData(m, bracket < 0 ? "" : s.substring(bracket + 1, s.length() - 1));
    }
}
