/*
 * Bootstraps the plugin. On enable it builds the config, the database, the economy hook and the
 * managers, then registers the event listeners and the two command executors, and all of these
 * reach shared state back through this instance's getters. On disable it unloads models and then
 * spaceships before closing the database.
 */
package com.draberel;

import org.bukkit.plugin.java.JavaPlugin;

public class DrabeRel extends JavaPlugin {

    /**
     * Every manager field stays null until onEnable assigns it, so a getter called before enable,
     * or after an enable that stopped early, returns null.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private RemoteManager remoteManager;
    private SpaceshipManager spaceshipManager;
    private ModelManager modelManager;
    private EconomyHook economy;

    @Override
    public void onEnable() {
        getLogger().info("DrabeRel : demarrage...");
        // Writes the bundled config.yml only when no config file exists yet, so ConfigManager
        // below has a file to read.
        saveDefaultConfig();

        configManager = new ConfigManager(this);
        databaseManager = new DatabaseManager(this);
        // The database is initialized before any listener or command is registered, so no player
        // action can reach it before it is opened.
        databaseManager.initialize();

        economy = new EconomyHook(this);
        economy.setup();

        remoteManager = new RemoteManager(this);
        modelManager = new ModelManager(this);
        spaceshipManager = new SpaceshipManager(this);

        getServer().getPluginManager().registerEvents(new RemoteListener(this), this);
        getServer().getPluginManager().registerEvents(new BlockProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        SpaceshipGUIListener.register(this);

        SpaceShipCommand cmd = new SpaceShipCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml, and this check
        // keeps enable from failing with a NullPointerException in that case.
        if (getCommand("spaceship") != null) {
            getCommand("spaceship").setExecutor(cmd);
            getCommand("spaceship").setTabCompleter(cmd);
        }
        SpaceShipAdminCommand adminCmd = new SpaceShipAdminCommand(this);
        if (getCommand("spaceshipadmin") != null) {
            getCommand("spaceshipadmin").setExecutor(adminCmd);
            getCommand("spaceshipadmin").setTabCompleter(adminCmd);
        }

        getLogger().info("DrabeRel est actif !");
    }

    @Override
    public void onDisable() {
        // Each unload runs in its own try block so that an exception in one still lets the next
        // unload and the database close run. The null checks cover an enable that stopped before
        // the field was set.
        if (modelManager != null) {
            try { modelManager.unloadAllOnShutdown(); }
            catch (Exception ex) { getLogger().warning("Erreur shutdown ModelManager : " + ex.getMessage()); }
        }
        if (spaceshipManager != null) {
            try { spaceshipManager.unloadAllOnShutdown(); }
            catch (Exception ex) { getLogger().warning("Erreur lors du dechargement global : " + ex.getMessage()); }
        }
        // Closed after both unloads, so neither of them runs against a closed database.
        if (databaseManager != null) databaseManager.close();
        getLogger().info("DrabeRel est arrete.");
    }

    public ConfigManager getConfigManager() { return configManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public RemoteManager getRemoteManager() { return remoteManager; }
    public SpaceshipManager getSpaceshipManager() { return spaceshipManager; }
    public ModelManager getModelManager() { return modelManager; }
    public EconomyHook getEconomy() { return economy; }
}
