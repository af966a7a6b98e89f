// Stand-in for the Paper server API (not the real one): a player or the console.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
