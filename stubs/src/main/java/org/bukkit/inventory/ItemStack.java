// Stand-in for the Paper server API (not the real one): a material, an amount and a meta. The
// byte form is the stand-in's own.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Type and amount are fixed at construction, with no setters, unlike Paper's ItemStack. The bytes
 * hold a tag, the material name, the amount and an optional meta. A wrong tag or short input gives
 * IllegalArgumentException.
 */
public class ItemStack {

    private static final int MAGIC = 0x5354414E; // "STAN"

    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    /** A copy of the meta, null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta newMeta) {
        meta = newMeta == null ? null : newMeta.clone();
        return true;
    }

    public byte[] serializeAsBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) meta.write(out);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes that are not an item throw IllegalArgumentException. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not an item");
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) item.meta = ItemMeta.read(in);
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an item", e);
        }
    }
}
