// Stand-in for the Paper server API (not the real one): typed values by key, kept with the item.
package org.bukkit.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/**
 * Values sit in an insertion-ordered map and are written as a count, then each key, a type letter
 * and the value. A value read under another type gives null, where Paper throws
 * IllegalArgumentException.
 */
public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }

    /** Null when absent or stored under another type. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) { return get(key, type) != null; }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey().toString());
            if (e.getValue() instanceof Byte b) { out.writeByte('B'); out.writeByte(b); }
            else { out.writeByte('L'); out.writeLong((Long) e.getValue()); }
        }
    }

    public static PersistentDataContainer read(DataInputStream in) throws IOException {
        PersistentDataContainer pdc = new PersistentDataContainer();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            NamespacedKey key = NamespacedKey.fromString(in.readUTF());
            pdc.values.put(key, in.readByte() == 'B' ? (Object) in.readByte() : (Object) in.readLong());
        }
        return pdc;
    }
}
