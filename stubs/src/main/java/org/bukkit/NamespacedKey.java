// Stand-in for the Paper server API (not the real one).
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(JavaPlugin plugin, String key) { this(plugin.getName().toLowerCase(), key); }

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key.toLowerCase();
    }

    /** Reads back "namespace:key". */
    public static NamespacedKey fromString(String s) {
        // A string without a colon throws here, unlike Paper, whose fromString reads it in the
        // minecraft namespace.
        int i = s.indexOf(':');
        return new NamespacedKey(s.substring(0, i), s.substring(i + 1));
    }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
