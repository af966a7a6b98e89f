// Stand-in for the Paper server API (not the real one): the state a running server holds. The
// actions that drive it live in standin.StandInServer.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    protected final World world = new World("world");
    protected final PluginManager pluginManager = new PluginManager(this);
    protected final BukkitScheduler scheduler = new BukkitScheduler();
    protected final ServicesManager servicesManager = new ServicesManager();
    /** Every player who joined once, online or not, by UUID. */
    protected final Map<UUID, Player> known = new LinkedHashMap<>();
    /** Commands by name and by alias. */
    protected final Map<String, Command> commands = new HashMap<>();
    /** Permission -> its plugin.yml default (true, false or op). */
    protected final Map<String, String> permissionDefaults = new HashMap<>();
    /** Errors thrown by plug-in code that the server caught and logged. */
    protected final List<Throwable> errors = new ArrayList<>();

    public Server() {
        Bukkit.setServer(this);
        // As an economy plug-in does when it starts.
        servicesManager.register(Economy.class, new Economy());
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    public Player getPlayer(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Player getPlayer(UUID uuid) {
        Player p = known.get(uuid);
        return p != null && p.isOnline() ? p : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player p = known.get(uuid);
        if (p != null) return p;
        return new OfflinePlayer() {
            public UUID getUniqueId() { return uuid; }
            public String getName() { return null; }
            public boolean isOnline() { return false; }
            public Player getPlayer() { return null; }
        };
    }

    /** Players that joined at least once. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (Player p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player p : known.values()) if (p.isOnline()) online.add(p);
        return online;
    }

    public Command getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** The declared default of a permission, or null when no plugin.yml declares it. */
    public String getPermissionDefault(String permission) { return permissionDefaults.get(permission); }

    /** Prints one line of output, colour codes removed. */
    public void print(String line) { System.out.println(plain(line)); }

    public static String plain(String text) { return text.replaceAll("\u00a7.", ""); }

    /** Logs an error thrown by plug-in code, as the real server does, and keeps it for tests. */
    public void error(String what, Throwable t) {
        errors.add(t);
        print("[Server] ERROR " + what + " : " + t);
        t.printStackTrace(System.out);
    }

    public List<Throwable> getErrors() { return errors; }
}
