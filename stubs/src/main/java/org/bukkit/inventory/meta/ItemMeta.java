// Stand-in for the Paper server API (not the real one): display name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Only display name, lore and persistent data are kept. Paper's meta also holds enchantments,
 * flags and more, none of which exist here or survive write and read.
 */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }

    /** A copy, or null when there is none. */
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.data = data.copy();
        return copy;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(displayName == null ? "\0" : displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (String line : lore) out.writeUTF(line);
        data.write(out);
    }

    public static ItemMeta read(DataInputStream in) throws IOException {
        ItemMeta meta = new ItemMeta();
        String name = in.readUTF();
        meta.displayName = name.equals("\0") ? null : name;
        int lines = in.readInt();
        if (lines >= 0) {
            meta.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) meta.lore.add(in.readUTF());
        }
        meta.data = PersistentDataContainer.read(in);
        return meta;
    }
}
