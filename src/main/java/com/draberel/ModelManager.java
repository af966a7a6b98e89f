package com.draberel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Gere les schematics (modeles) de spaceship :
 *  - chargement/sauvegarde de modeles depuis/vers le dossier models/<nom>.json
 *  - sessions d'edition admin (statefull) : /ssa editmodel charge le schematic
 *    dans une zone et permet de l'editer, sauvegarde via /ssa savemodel.
 */
public class ModelManager {

    private final DrabeRel plugin;
    /**
     * Model files live in models/ under the plugin data folder, created at construction if absent.
     */
    private final File modelsDir;
    /** Sessions d'edition : admin UUID -> session. One per admin. */
    private final Map<UUID, ModelEditSession> sessions = new HashMap<>();

    public ModelManager(DrabeRel plugin) {
        this.plugin = plugin;
        this.modelsDir = new File(plugin.getDataFolder(), "models");
        if (!modelsDir.exists()) modelsDir.mkdirs();
    }

    public void reload() { /* rien de specifique : on charge a la demande */ }

    public String loadModelJson(String modelName) {
        // The name is lowercased and stripped to a-z, 0-9, _ and -, so "My Ship!" reads
        // models/myship.json. A null or blank name maps to default.json.
        File f = new File(modelsDir, sanitize(modelName) + ".json");
        // A missing file and a read failure both return null. Callers treat null as "no model".
        if (!f.exists()) return null;
        try { return Files.readString(f.toPath(), StandardCharsets.UTF_8); }
        catch (IOException e) {
            plugin.getLogger().warning("Lecture modele " + modelName + " : " + e.getMessage());
            return null;
        }
    }

    public boolean saveModelJson(String modelName, String json) {
        // Uses the same sanitized name as loadModelJson, so a saved model is found again under
        // that name.
        File f = new File(modelsDir, sanitize(modelName) + ".json");
        try { Files.writeString(f.toPath(), json, StandardCharsets.UTF_8); return true; }
        catch (IOException e) {
            plugin.getLogger().warning("Ecriture modele " + modelName + " : " + e.getMessage());
            return false;
        }
    }

    /** Retourne le modele par defaut (default.json), ou null si absent. */
    public String loadDefaultModelJson() { return loadModelJson("default"); }

    /** Y a-t-il un default.json present ? */
    public boolean hasDefaultModel() { return loadDefaultModelJson() != null; }

    // ----- Sessions d'edition -----

    /**
     * Charge un modele dans une zone centree sur le joueur admin pour edition.
     * La zone est placee a la hauteur du joueur decalee de summonOffsetY ; les
     * blocs persistants sont restaures.
     */
    public boolean loadForEdit(Player admin, String modelName) {
        // Refuse a second session rather than overwrite the first, whose region would otherwise
        // stay placed with no record.
        if (sessions.containsKey(admin.getUniqueId())) {
            admin.sendMessage(ConfigManager.color("&cVous avez deja une session d'edition. /ssa savemodel ou /ssa cancelmodel."));
            return false;
        }
        ConfigManager cfg = plugin.getConfigManager();
        String json = loadModelJson(modelName);
        if (json == null) {
            // Si le modele n'existe pas, cree un default a partir de la config.
            json = SchematicHelper.buildDefaultSchematic(cfg.defaultSizeX(), cfg.defaultSizeY(), cfg.defaultSizeZ(),
                    cfg.defaultPlatformMaterial(), cfg.defaultEdgeMaterial(), cfg.defaultGlassMaterial());
        }
        int[] size = SchematicHelper.readSize(json);
        World world = admin.getWorld();
        // Centres the region on the player: sizeX 9 with the player at x=100 gives ox=96, spanning
        // 96..104.
        int ox = admin.getLocation().getBlockX() - size[0] / 2;
        int oz = admin.getLocation().getBlockZ() - size[2] / 2;
        int oy = admin.getLocation().getBlockY() + cfg.summonOffsetY();

        // Checked before restoring so existing blocks in the target area are never overwritten.
        if (SchematicHelper.hasCollision(world, ox, oy, oz, size[0], size[1], size[2], null)) {
            admin.sendMessage(ConfigManager.color("&cZone obstruee, deplacez-vous puis reessayez."));
            return false;
        }
        try {
            SchematicHelper.restoreRegion(json, world, ox, oy, oz);
        } catch (Exception ex) {
            admin.sendMessage(ConfigManager.color("&cErreur restauration modele : " + ex.getMessage()));
            return false;
        }
        // The session is recorded only after the restore succeeds, so a failed restore leaves
        // nothing to save or cancel.
        sessions.put(admin.getUniqueId(), new ModelEditSession(modelName, world.getName(), ox, oy, oz, size[0], size[1], size[2]));
        admin.sendMessage(ConfigManager.color("&aModele &b" + modelName + " &acharge en x=" + ox + " y=" + oy + " z=" + oz
                + ". Editez puis /ssa savemodel."));
        return true;
    }

    /** Sauvegarde la session en cours et vide la zone. Conserve le spawn d'origine. */
    public boolean saveEdit(Player admin) {
        ModelEditSession s = sessions.get(admin.getUniqueId());
        if (s == null) {
            admin.sendMessage(ConfigManager.color("&cAucune session d'edition active."));
            return false;
        }
        World world = plugin.getServer().getWorld(s.worldName);
        // If the world is gone, the session is dropped without saving, since the region cannot be
        // captured.
        if (world == null) {
            admin.sendMessage(ConfigManager.color("&cMonde introuvable."));
            sessions.remove(admin.getUniqueId());
            return false;
        }
        // Spawn = on garde celui du modele existant si present, sinon au centre.
        int spawnX = s.sizeX / 2, spawnY = 1, spawnZ = s.sizeZ / 2;
        String existing = loadModelJson(s.modelName);
        if (existing != null) {
            try {
                int[] sp = SchematicHelper.readSpawn(existing);
                spawnX = sp[0]; spawnY = sp[1]; spawnZ = sp[2];
            } catch (Exception ignored) {}
        }
        String json = SchematicHelper.captureRegion(world, s.originX, s.originY, s.originZ,
                s.sizeX, s.sizeY, s.sizeZ, spawnX, spawnY, spawnZ);
        // Written before clearing, so the build is still in the world if the write fails.
        boolean ok = saveModelJson(s.modelName, json);
        if (ok) {
            SchematicHelper.clearRegion(world, s.originX, s.originY, s.originZ, s.sizeX, s.sizeY, s.sizeZ);
            sessions.remove(admin.getUniqueId());
            admin.sendMessage(ConfigManager.color("&aModele &b" + s.modelName + " &asauvegarde."));
        } else {
            // On a failed write the session and the region are kept, so the admin can retry
            // savemodel or cancel.
            admin.sendMessage(ConfigManager.color("&cErreur d'ecriture du modele."));
        }
        return ok;
    }

    /** Annule la session : efface la zone (les modifications sont perdues). */
    public boolean cancelEdit(Player admin) {
        // Removed first, so the session ends even when its world no longer exists.
        ModelEditSession s = sessions.remove(admin.getUniqueId());
        if (s == null) {
            admin.sendMessage(ConfigManager.color("&cAucune session active."));
            return false;
        }
        World world = plugin.getServer().getWorld(s.worldName);
        if (world != null) {
            SchematicHelper.clearRegion(world, s.originX, s.originY, s.originZ, s.sizeX, s.sizeY, s.sizeZ);
        }
        admin.sendMessage(ConfigManager.color("&7Session d'edition annulee."));
        return true;
    }

    public ModelEditSession getSession(UUID admin) { return sessions.get(admin); }

    /** Releve toutes les sessions au shutdown : capture + efface. */
    public void unloadAllOnShutdown() {
        // Each session keeps the spawn of its existing model, as saveEdit does, else the centre.
        for (ModelEditSession s : sessions.values()) {
            World world = plugin.getServer().getWorld(s.worldName);
            // Sessions whose world is not loaded are skipped, and their regions stay in place.
            if (world == null) continue;
            try {
                int[] sp = { s.sizeX / 2, 1, s.sizeZ / 2 };
                String existing = loadModelJson(s.modelName);
                if (existing != null) try { sp = SchematicHelper.readSpawn(existing); } catch (Exception ignored) {}
                String json = SchematicHelper.captureRegion(world, s.originX, s.originY, s.originZ,
                        s.sizeX, s.sizeY, s.sizeZ, sp[0], sp[1], sp[2]);
                // Cleared only once written, so a failed write leaves the build in the world.
                if (saveModelJson(s.modelName, json))
                    SchematicHelper.clearRegion(world, s.originX, s.originY, s.originZ, s.sizeX, s.sizeY, s.sizeZ);
            } catch (Exception ex) {
                // A failure is logged per session so the remaining sessions are still saved.
                plugin.getLogger().warning("Erreur shutdown session modele : " + ex.getMessage());
            }
        }
        // Cleared after the loop, including the skipped sessions.
        sessions.clear();
    }

    private String sanitize(String name) {
        if (name == null || name.isBlank()) return "default";
        return name.toLowerCase().replaceAll("[^a-z0-9_-]", "");
    }

    /** Metadata d'une session d'edition en cours. */
    public static final class ModelEditSession {
        public final String modelName;
        public final String worldName;
        public final int originX, originY, originZ;
        public final int sizeX, sizeY, sizeZ;

        public ModelEditSession(String modelName, String worldName,
                                int originX, int originY, int originZ,
                                int sizeX, int sizeY, int sizeZ) {
            this.modelName = modelName;
            this.worldName = worldName;
            this.originX = originX; this.originY = originY; this.originZ = originZ;
            this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
        }
    }
}
