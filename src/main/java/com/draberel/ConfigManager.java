/*
 * Reads typed settings and chat messages from the plugin's configuration without caching anything.
 * Every accessor calls plugin.getConfig() afresh, so values change as soon as reload() has re-read
 * the file. Numeric, boolean and string settings fall back to built-in defaults when a key is
 * absent, and material settings go through parseMat. Message accessors prepend the colored prefix,
 * turn '&' into '§' and then fill in their %placeholders%.
 */
package com.draberel;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final DrabeRel plugin;

    public ConfigManager(DrabeRel plugin) {
        this.plugin = plugin;
    }

    /**
     * Because no accessor caches a value, every later call sees the re-read configuration as soon
     * as this returns.
     */
    public void reload() { plugin.reloadConfig(); }

    /**
     * Fetched on every call so that a reload takes effect immediately.
     */
    private FileConfiguration cfg() { return plugin.getConfig(); }

    // ----- Settings -----

    public int maxShipsPerPlayer() { return cfg().getInt("max-ships-per-player", 5); }

    public int defaultSizeX() { return cfg().getInt("default-size.x", 4); }
    public int defaultSizeY() { return cfg().getInt("default-size.y", 4); }
    public int defaultSizeZ() { return cfg().getInt("default-size.z", 6); }

    public int maxSizeX() { return cfg().getInt("max-size.x", 16); }
    public int maxSizeY() { return cfg().getInt("max-size.y", 8); }
    public int maxSizeZ() { return cfg().getInt("max-size.z", 16); }

    public double costSummon() { return cfg().getDouble("costs.summon", 100.0); }
    @SuppressWarnings("unused") public double costUnload() { return cfg().getDouble("costs.unload", 0.0); }
    public double costUpgradeBase() { return cfg().getDouble("costs.upgrade-base", 1000.0); }

    public double costSpaceJumpPerBlock() { return cfg().getDouble("costs.space-jump-per-block", 1.0); }

    public int spaceJumpBlocksPerLevel() { return cfg().getInt("space-jump.blocks-per-level", 100); }
    public int spaceJumpMin() { return cfg().getInt("space-jump.min-blocks", 1); }
    public int spaceJumpHardCap() { return cfg().getInt("space-jump.max-blocks-hard-cap", 5000); }

    public int summonOffsetY() { return cfg().getInt("summon-offset-y", 30); }

    public Material defaultPlatformMaterial() { return parseMat("default-platform-material", Material.SMOOTH_QUARTZ); }
    public Material defaultEdgeMaterial() { return parseMat("default-edge-material", Material.QUARTZ_PILLAR); }
    public Material defaultGlassMaterial() { return parseMat("default-glass-material", Material.WHITE_STAINED_GLASS); }

    /**
     * The returned name still contains the %n% placeholder; this class never substitutes it, so
     * callers must.
     */
    public String defaultShipName() { return cfg().getString("default-ship-name", "Spaceship #%n%"); }

    public boolean checkCollision() { return cfg().getBoolean("safety.check-collision", true); }
    @SuppressWarnings("unused") public int minYAbovePlayer() { return cfg().getInt("safety.min-y-above-player", 10); }

    /**
     * A missing key returns def, and so does a name that Material.matchMaterial cannot resolve,
     * such as a typo. A bad entry therefore falls back silently and never throws.
     */
    private Material parseMat(String key, Material def) {
        String s = cfg().getString(key);
        if (s == null) return def;
        Material m = Material.matchMaterial(s);
        return m != null ? m : def;
    }

    // ----- Messages -----

    public String prefix() { return color(cfg().getString("messages.prefix", "&8[&bSpaceShip&8] &7")); }

    /**
     * The prefix is looked up and colored again for every message, so a reloaded prefix applies at
     * once.
     */
    public String msgNoPerm() { return prefix() + color(cfg().getString("messages.no-permission", "&cNo perm")); }
    public String msgNotOwner() { return prefix() + color(cfg().getString("messages.not-owner", "&cNot owner")); }
    /**
     * The name is substituted after color(), so an '&' inside a ship name stays literal and is not
     * turned into a color code.
     */
    public String msgGiven(String n) { return prefix() + color(cfg().getString("messages.ship-given", "&aGiven")).replace("%name%", n); }
    public String msgSummoned(String n) { return prefix() + color(cfg().getString("messages.ship-summoned", "&aSummoned")).replace("%name%", n); }
    public String msgUnloaded(String n) { return prefix() + color(cfg().getString("messages.ship-unloaded", "&aUnloaded")).replace("%name%", n); }
    public String msgTpUp(String n) { return prefix() + color(cfg().getString("messages.ship-teleport-up", "&aTP up")).replace("%name%", n); }
    public String msgTpDown() { return prefix() + color(cfg().getString("messages.ship-teleport-down", "&aTP down")); }
    public String msgAlreadyLoaded() { return prefix() + color(cfg().getString("messages.ship-already-loaded", "&eAlready loaded")); }
    public String msgNotLoaded() { return prefix() + color(cfg().getString("messages.ship-not-loaded", "&eNot loaded")); }
    public String msgCollision() { return prefix() + color(cfg().getString("messages.ship-collision", "&cCollision")); }
    /**
     * The integer limit is turned into text before it replaces %max%, e.g. 5 becomes "5".
     */
    public String msgMaxShips(int max) { return prefix() + color(cfg().getString("messages.max-ships-reached", "&cMax")).replace("%max%", String.valueOf(max)); }
    public String msgDeleted() { return prefix() + color(cfg().getString("messages.ship-deleted", "&cDeleted")); }

    /**
     * The amounts arrive as already-formatted strings, so this method applies no number formatting
     * of its own.
     */
    public String msgNotEnoughMoney(String need, String have) { return prefix() + color(cfg().getString("messages.not-enough-money", "&cFonds insuffisants : %need%/%have%")).replace("%need%", need).replace("%have%", have); }
    public String msgVaultUnavailable() { return prefix() + color(cfg().getString("messages.vault-unavailable", "&cVault indisponible")); }
    public String msgSpaceJumpSuccess(int dist, String dir, String cost) {
        return prefix() + color(cfg().getString("messages.space-jump-success", "&aJump %dist% %dir% (-%cost%)"))
                .replace("%dist%", String.valueOf(dist))
                .replace("%dir%", dir)
                .replace("%cost%", cost);
    }
    public String msgSpaceJumpNotOnShip() { return prefix() + color(cfg().getString("messages.space-jump-not-on-ship", "&cPas sur le ship")); }
    public String msgSpaceJumpTooFar(int max, int lvl) {
        return prefix() + color(cfg().getString("messages.space-jump-too-far", "&cTrop loin (max %max% lvl %lvl%)"))
                .replace("%max%", String.valueOf(max)).replace("%lvl%", String.valueOf(lvl));
    }

    /**
     * Null becomes an empty string so that callers can concatenate without a check. Every '&' is
     * replaced, including ones not followed by a valid color code.
     */
    public static String color(String s) {
        if (s == null) return "";
        return s.replace('&', '§');
    }
}
