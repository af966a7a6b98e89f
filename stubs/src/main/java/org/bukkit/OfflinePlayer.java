// Stand-in for the Paper server API (not the real one).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null for a player the server never saw. */
    String getName();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
}
