/*
 * Manages the life cycle of player spaceships stored through DatabaseManager. It creates a ship
 * from a default model or a generated schematic, summons the stored schematic into the world
 * around the player, captures and clears it on unload, moves it with SpaceJump, and deletes it
 * together with its remote items. The database's loaded record (world name plus origin corner) is
 * the state every operation shares: summon and spaceJump write it with markLoaded, while the
 * unload paths and delete read it and drop it. Outgoing operations that keep the ship capture the
 * blocks before clearing them, so the stored schematic includes player edits; delete clears
 * without capturing. Summon and spaceJump check money first but withdraw it only after the blocks
 * are placed, and teleport-up return points live only in memory, keyed by player UUID.
 */
package com.draberel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * Cerveau de la logique vaisseau : création, invocation (summon), décharge
 * (unload), suppression, téléportation, contrôle de collisions.
 */
public class SpaceshipManager {

    /**
     * Kept so the economy, model manager, remote manager and logger are looked up from the plugin
     * each time they are needed.
     */
    private final DrabeRel plugin;
    /**
     * Fetched once in the constructor; every method uses this cached instance.
     */
    private final DatabaseManager db;
    private final ConfigManager cfg;

    /** Position d'origine du joueur juste avant le teleport-up (en mémoire seulement). */
    private final Map<UUID, Location> returnLocations = new HashMap<>();

    public SpaceshipManager(DrabeRel plugin) {
        this.plugin = plugin;
        this.db = plugin.getDatabaseManager();
        this.cfg = plugin.getConfigManager();
    }

    // ------------------------------------------------------------------
    // Création
    // ------------------------------------------------------------------
    public long createNewSpaceship(Player owner) {
        // A maximum of zero or less disables the limit. With a maximum of 3 and 3 ships already
        // owned, the owner is told and -1 is returned instead of a ship id.
        int max = cfg.maxShipsPerPlayer();
        int current = db.countSpaceshipsByOwner(owner.getUniqueId());
        if (max > 0 && current >= max) {
            owner.sendMessage(cfg.msgMaxShips(max));
            return -1L;
        }

        // Stores the owner's player record before the ship row for that owner is created.
        db.upsertPlayer(owner);

        // Charge le modèle par défaut s'il existe. Sinon fallback schématique JSON
        // minimal construit à partir des matériaux par défaut de la config.
        String schematic = plugin.getModelManager().loadDefaultModelJson();
        // The size comes from the default model's own schematic when one loads. Otherwise it comes
        // from the config defaults, and a schematic of exactly that size is generated from the
        // configured materials.
        int sizeX, sizeY, sizeZ;
        if (schematic != null) {
            int[] size = SchematicHelper.readSize(schematic);
            sizeX = size[0]; sizeY = size[1]; sizeZ = size[2];
        } else {
            sizeX = cfg.defaultSizeX(); sizeY = cfg.defaultSizeY(); sizeZ = cfg.defaultSizeZ();
            schematic = SchematicHelper.buildDefaultSchematic(sizeX, sizeY, sizeZ,
                    cfg.defaultPlatformMaterial(), cfg.defaultEdgeMaterial(), cfg.defaultGlassMaterial());
        }
        // Spawn offsets are read from whichever schematic was chosen. They are relative to the
        // ship's origin corner, and the teleports add them to the loaded origin.
        int[] spawn = SchematicHelper.readSpawn(schematic);
        // The number counts ships owned before this one. With 2 existing ships, a template like
        // "Ship %n%" becomes "Ship 3".
        String name = cfg.defaultShipName().replace("%n%", String.valueOf(current + 1));
        // Returns the id produced by createSpaceship. The ship is stored unloaded; nothing is
        // placed in the world until summon.
        return db.createSpaceship(owner.getUniqueId(), name, sizeX, sizeY, sizeZ,
                spawn[0], spawn[1], spawn[2], schematic, "{}");
    }

    // ------------------------------------------------------------------
    // Synchronisation utilitaire
    // ------------------------------------------------------------------
    public boolean isLoaded(long spaceshipId) {
        // Loaded state lives only in the database. A null record means the ship is not placed in
        // any world.
        return db.getLoaded(spaceshipId) != null;
    }

    public LoadedSpaceship getLoaded(long spaceshipId) {
        return db.getLoaded(spaceshipId);
    }

    // ------------------------------------------------------------------
    // Summon (Load)
    // ------------------------------------------------------------------
    /** Place le vaisseau centré sur la position du joueur (décalage Y configurable) ; renvoie true si succès. */
    public boolean summon(Player player, Spaceship ship) {
        // Summoning an already placed ship is refused, so a ship never occupies two regions at
        // once.
        if (isLoaded(ship.getId())) {
            player.sendMessage(cfg.msgAlreadyLoaded());
            return false;
        }

        // Coût en argent (sauf bypass)
        double cost = cfg.costSummon();
        // Here the balance is only read. The money is taken at the end, after the blocks are
        // placed, so a collision or a failed restore costs the player nothing.
        if (cost > 0 && !player.hasPermission("spaceship.bypass.cost")) {
            EconomyHook econ = plugin.getEconomy();
            if (!econ.isReady()) { player.sendMessage(cfg.msgVaultUnavailable()); return false; }
            double bal = econ.getBalance(player.getUniqueId());
            if (bal < cost) {
                player.sendMessage(cfg.msgNotEnoughMoney(econ.format(cost), econ.format(bal)));
                return false;
            }
        }

        World world = player.getWorld();

        // Auto-upgrade : si le niveau a augmenté depuis le dernier load, on agrandit le schema.
        // CAP : on évite de détruire le design existant. On grandit seulement si le niveau
        // exige une taille plus grande que l'actuelle.
        if (ship.getLevel() > ship.getLastLoadedLevel()) {
            // The value lastLoadedLevel will receive. It falls back to the previous value if
            // expansion throws, so the next summon tries again.
            int reached = ship.getLevel();
            int[] target = ShipSizing.sizeForLevel(cfg, ship.getLevel());
            // Each axis can only grow. A level target of 9x5x9 on an 11x5x7 ship gives 11x5x9, so
            // a ship larger than its level's target is never shrunk.
            int newX = Math.max(target[0], ship.getSizeX());
            int newY = Math.max(target[1], ship.getSizeY());
            int newZ = Math.max(target[2], ship.getSizeZ());
            // When no axis grows, the schematic is left untouched, but the new level is still
            // recorded below.
            if (newX != ship.getSizeX() || newY != ship.getSizeY() || newZ != ship.getSizeZ()) {
                try {
                    // Rebuilds the stored schematic at the larger size, passing VERDANT_FROGLIGHT
                    // as the material argument. Size and schematic are updated together only when
                    // this call returns.
                    String expanded = SchematicHelper.expandSchematic(
                            ship.getSchematicJson(), newX, newY, newZ,
                            Material.VERDANT_FROGLIGHT);
                    ship.setSchematicJson(expanded);
                    ship.setSize(newX, newY, newZ);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Erreur expansion ship #" + ship.getId() + " : " + ex.getMessage());
                    // Left at the old level, so the next summon tries the expansion again.
                    reached = ship.getLastLoadedLevel();
                }
            }
            // Saved even when nothing grew. That way lastLoadedLevel catches up, and this block is
            // skipped until the next level-up.
            ship.setLastLoadedLevel(reached);
            db.updateSpaceship(ship);
        }

        // The origin is the minimum corner of the region. With sizeX 11 and the player at X 100,
        // ox is 100 - 5 = 95, so the ship spans 95..105 and the player stands on the centre
        // column. With an even size of 10, the span is 95..104.
        int sx = ship.getSizeX(), sy = ship.getSizeY(), sz = ship.getSizeZ();
        int ox = player.getLocation().getBlockX() - sx / 2;
        int oz = player.getLocation().getBlockZ() - sz / 2;
        // The configured Y offset is applied first, then clampY keeps the whole height of the ship
        // inside the world's build range.
        int oy = clampY(world, player.getLocation().getBlockY() + cfg.summonOffsetY(), sy);

        // Passes null where spaceJump passes the current region, because no part of this ship is
        // in the world yet and nothing needs to be skipped.
        if (cfg.checkCollision()
                && SchematicHelper.hasCollision(world, ox, oy, oz, sx, sy, sz, null)) {
            player.sendMessage(cfg.msgCollision());
            return false;
        }

        // A failed restore returns before the withdrawal and before markLoaded, so the ship stays
        // recorded as unloaded and unpaid.
        try {
            SchematicHelper.restoreRegion(ship.getSchematicJson(), world, ox, oy, oz);
        } catch (Exception ex) {
            plugin.getLogger().severe("Erreur restauration ship #" + ship.getId() + " : " + ex.getMessage());
            return false;
        }

        // Repeats the earlier condition, so money is taken exactly when the balance was checked.
        if (cost > 0 && !player.hasPermission("spaceship.bypass.cost")) {
            plugin.getEconomy().withdraw(player.getUniqueId(), cost);
        }

        // Records the world name and origin corner. Unload, the teleports, the containment tests
        // and spaceJump all read these values back.
        db.markLoaded(ship.getId(), world.getName(), ox, oy, oz);
        player.sendMessage(cfg.msgSummoned(ship.getName()));
        return true;
    }

    // ------------------------------------------------------------------
    // Unload (capture l'état actuel et efface)
    // ------------------------------------------------------------------
    public boolean unload(Player player, Spaceship ship) {
        // Only a ship with a loaded record can be unloaded; otherwise the player is told it is not
        // loaded.
        LoadedSpaceship loaded = db.getLoaded(ship.getId());
        if (loaded == null) { player.sendMessage(cfg.msgNotLoaded()); return false; }

        // A world that cannot be found cannot be captured or cleared. Only the loaded flag is
        // dropped, and the stored schematic keeps its last saved content.
        World world = loaded.getWorld();
        if (world == null) {
            plugin.getLogger().warning("Monde introuvable pour decharger le ship #" + ship.getId());
            db.markUnloaded(ship.getId());
            return false;
        }

        // Capture la zone (potentiellement modifiée par le joueur) → schéma du vaisseau
        try {
            // Captures the ship's region using its stored size and spawn, turning the current
            // blocks, including anything the player built or broke, into the new schematic.
            String updated = SchematicHelper.captureRegion(world,
                    loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                    ship.getSizeX(), ship.getSizeY(), ship.getSizeZ(),
                    ship.getSpawnX(), ship.getSpawnY(), ship.getSpawnZ());
            ship.setSchematicJson(updated);
            // Saved before clearing. If the capture throws, nothing is cleared and the ship stays
            // loaded, so no blocks are lost.
            db.updateSpaceship(ship);
        } catch (Exception ex) {
            plugin.getLogger().severe("Erreur capture ship #" + ship.getId() + " : " + ex.getMessage());
            return false;
        }

        // Clears the same box that was just captured, using the same origin and size.
        SchematicHelper.clearRegion(world,
                loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                ship.getSizeX(), ship.getSizeY(), ship.getSizeZ());

        db.markUnloaded(ship.getId());
        player.sendMessage(cfg.msgUnloaded(ship.getName()));
        return true;
    }

    // ------------------------------------------------------------------
    // Téléportations
    // ------------------------------------------------------------------
    public boolean teleportToShip(Player player, Spaceship ship) {
        // The target comes from the loaded origin, so the ship has to be placed first.
        LoadedSpaceship loaded = db.getLoaded(ship.getId());
        if (loaded == null) { player.sendMessage(cfg.msgNotLoaded()); return false; }
        World world = loaded.getWorld();
        if (world == null) return false;

        // A later teleport up overwrites the earlier return point, so only the most recent one is
        // kept per player.
        returnLocations.put(player.getUniqueId(), player.getLocation().clone());
        // Origin plus spawn offset, with 0.5 added on X and Z to centre the player in the block.
        // With origin X 95 and spawn X 5, the player lands at X 100.5 and keeps their yaw and
        // pitch.
        Location target = new Location(world,
                loaded.getOriginX() + ship.getSpawnX() + 0.5,
                loaded.getOriginY() + ship.getSpawnY(),
                loaded.getOriginZ() + ship.getSpawnZ() + 0.5,
                player.getLocation().getYaw(), player.getLocation().getPitch());
        player.teleport(target);
        player.sendMessage(cfg.msgTpUp(ship.getName()));
        return true;
    }

    public void teleportDown(Player player, Spaceship ship) {
        // 1) Position mémorisée explicitement à la montée
        Location stored = returnLocations.remove(player.getUniqueId());
        // A stored point whose world is no longer available falls through to the ship-based
        // fallback.
        if (stored != null && stored.getWorld() != null) {
            player.teleport(stored);
        } else {
            // 2) Fallback : au-dessus du bloc le plus haut au centre du vaisseau
            LoadedSpaceship loaded = db.getLoaded(ship.getId());
            if (loaded != null && loaded.getWorld() != null) {
                // Picks the ship's centre column and stands the player one block above the highest
                // block there, which can be the ship's own top.
                int x = loaded.getOriginX() + ship.getSizeX() / 2;
                int z = loaded.getOriginZ() + ship.getSizeZ() / 2;
                int y = loaded.getWorld().getHighestBlockYAt(x, z) + 1;
                player.teleport(new Location(loaded.getWorld(),
                        x + 0.5, y, z + 0.5,
                        player.getLocation().getYaw(), player.getLocation().getPitch()));
            }
        }
        // This message is sent whichever branch ran, including when no teleport happened.
        player.sendMessage(cfg.msgTpDown());
    }

    /**
     * Returns false for an unloaded ship; otherwise LoadedSpaceship.contains decides whether the
     * player's location lies in the region.
     */
    public boolean isPlayerOnShip(Player player, Spaceship ship) {
        LoadedSpaceship loaded = db.getLoaded(ship.getId());
        if (loaded == null) return false;
        return loaded.contains(player.getLocation());
    }

    // ------------------------------------------------------------------
    // Suppression
    // ------------------------------------------------------------------
    public void delete(Spaceship ship) {
        // A ship that is not placed, or whose world is missing, skips the world cleanup and is
        // only removed from storage.
        LoadedSpaceship loaded = db.getLoaded(ship.getId());
        if (loaded != null && loaded.getWorld() != null) {
            // Si le joueur propriétaire est sur le vaisseau, on le ramène au sol d'abord.
            OfflinePlayer off = Bukkit.getOfflinePlayer(ship.getOwnerUuid());
            if (off.isOnline()) {
                Player online = off.getPlayer();
                if (online != null && loaded.contains(online.getLocation())) {
                    teleportDown(online, ship);
                }
            }
            // Cleared without capturing first, so the blocks currently in the world are discarded
            // along with the ship.
            SchematicHelper.clearRegion(loaded.getWorld(),
                    loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                    ship.getSizeX(), ship.getSizeY(), ship.getSizeZ());
        }
        // The database row is removed first, then the owner's remotes for this id, which works
        // only while the owner is online.
        db.deleteSpaceship(ship.getId());
        removeRemoteFromInventory(ship.getOwnerUuid(), ship.getId());
    }

    /** Cherche et supprime la télécommande correspondante dans l'inventaire du joueur. Retourne le nombre supprimé. */
    public int removeRemoteFromInventory(UUID ownerUuid, long shipId) {
        // For an owner who is offline this returns 0, and their inventory is left as it is.
        Player p = Bukkit.getPlayer(ownerUuid);
        if (p == null) return 0;
        return removeRemotesFromInventory(p.getInventory(), shipId);
    }

    /**
     * Scans every slot by index, clearing the whole stack in each slot that holds a remote for
     * shipId, and returns how many slots were cleared.
     */
    private int removeRemotesFromInventory(PlayerInventory inv, long shipId) {
        int removed = 0;
        RemoteManager rm = plugin.getRemoteManager();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || !rm.isRemote(it)) continue;
            // The ship id is read from the item's persistent data under the remote manager's key.
            // Items without that key yield null and are skipped here.
            Long id = it.getItemMeta().getPersistentDataContainer()
                    .get(rm.getShipIdKey(), PersistentDataType.LONG);
            // Comparing with the primitive shipId unboxes the Long, so values are compared rather
            // than object identity.
            if (id == null || id != shipId) continue;
            inv.setItem(i, null);
            removed++;
        }
        return removed;
    }

    /**
     * Nettoie l'inventaire d'un joueur : enlève toute télécommande qui ne correspond plus
     * à un vaisseau existant en DB OU en double.
     * Retourne le nombre d'items supprimés.
     */
    public int sanitizePlayerRemotes(Player player) {
        // Removes remotes with no readable id, remotes whose ship is gone, and every extra remote
        // beyond the first for the same ship.
        RemoteManager rm = plugin.getRemoteManager();
        PlayerInventory inv = player.getInventory();
        // Maps each valid ship id to the first slot where a remote for it was found.
        Map<Long, Integer> seen = new HashMap<>();
        int removed = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || !rm.isRemote(it)) continue;
            Long id = it.getItemMeta().getPersistentDataContainer()
                    .get(rm.getShipIdKey(), PersistentDataType.LONG);
            // A remote with no ship id can never be used, so it is removed.
            if (id == null) {
                inv.setItem(i, null);
                removed++;
                continue;
            }
            // Le vaisseau n'existe plus en DB → remote orpheline.
            if (db.getSpaceship(id) == null) {
                inv.setItem(i, null);
                removed++;
                continue;
            }
            // Doublon pour le même vaisseau → on garde la première, on supprime les suivantes.
            Integer firstSlot = seen.put(id, i);
            if (firstSlot != null) {
                inv.setItem(i, null);
                removed++;
            }
        }
        return removed;
    }

    /** Décharge (capture + efface) tous les vaisseaux actuellement chargés d'un joueur. Retourne le nombre d'unloads. */
    public int unloadAllForPlayer(UUID ownerUuid) {
        // Counts only ships actually captured and cleared. Records dropped because their ship or
        // world is missing are not counted.
        int count = 0;
        for (LoadedSpaceship loaded : db.getLoadedByOwner(ownerUuid)) {
            Spaceship ship = db.getSpaceship(loaded.getSpaceshipId());
            if (ship == null) { db.markUnloaded(loaded.getSpaceshipId()); continue; }
            World world = loaded.getWorld();
            if (world == null) { db.markUnloaded(loaded.getSpaceshipId()); continue; }
            // Runs capture, save, clear and mark in that order. An exception leaves the loaded
            // flag set and that ship uncounted; the schematic is already saved if the failure came
            // after updateSpaceship.
            try {
                String updated = SchematicHelper.captureRegion(world,
                        loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                        ship.getSizeX(), ship.getSizeY(), ship.getSizeZ(),
                        ship.getSpawnX(), ship.getSpawnY(), ship.getSpawnZ());
                ship.setSchematicJson(updated);
                db.updateSpaceship(ship);
                SchematicHelper.clearRegion(world,
                        loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                        ship.getSizeX(), ship.getSizeY(), ship.getSizeZ());
                db.markUnloaded(loaded.getSpaceshipId());
                count++;
            } catch (Exception ex) {
                plugin.getLogger().warning("Erreur unloadAllForPlayer ship #" + ship.getId()
                        + " : " + ex.getMessage());
            }
        }
        return count;
    }

    // ------------------------------------------------------------------
    // Upgrade
    // ------------------------------------------------------------------
    /** Coût pour passer du niveau {@code currentLevel} au niveau {@code currentLevel+1}. */
    public double upgradeCost(int currentLevel) {
        // Grows linearly with the current level. With a base of 1000, going from level 3 to 4
        // costs 3000; level 0 or a negative level costs 0.
        return Math.max(0, currentLevel) * cfg.costUpgradeBase();
    }

    /** Upgrade le niveau du ship de +1 avec débit conditionnel (level-up par level-up). */
    public boolean upgradeLevel(Player payer, Spaceship ship) {
        // A ship at or above the highest useful level is refused without any message to the
        // player.
        if (ship.getLevel() >= ShipSizing.maxUsefulLevel(cfg)) return false;
        EconomyHook eco = plugin.getEconomy();
        if (!eco.isReady()) { payer.sendMessage(cfg.msgVaultUnavailable()); return false; }
        double cost = upgradeCost(ship.getLevel());
        // The balance is checked before withdrawing. If the withdrawal reports failure, the level
        // stays unchanged.
        if (!eco.has(payer.getUniqueId(), cost)) {
            payer.sendMessage(cfg.msgNotEnoughMoney(eco.format(cost),
                    eco.format(eco.getBalance(payer.getUniqueId()))));
            return false;
        }
        if (!eco.withdraw(payer.getUniqueId(), cost)) return false;
        // Only the level number changes here. The larger size is applied on the next summon, when
        // level exceeds lastLoadedLevel.
        ship.setLevel(ship.getLevel() + 1);
        db.updateSpaceship(ship);
        return true;
    }

    // ------------------------------------------------------------------
    // SpaceJump (téléportation à longue distance le long d'un axe)
    // ------------------------------------------------------------------
    /** Distance SpaceJump maximale autorisée pour le niveau donné, plafonnée par le hard cap de la config. */
    public int spaceJumpMax(int level) {
        // Levels below 1 count as 1. With a minimum of 10, 50 blocks per level and a hard cap of
        // 500, level 0 gives 50, level 4 gives 200, and level 20 gives 1000, which is capped to
        // 500.
        return Math.min(cfg.spaceJumpHardCap(),
                Math.max(cfg.spaceJumpMin(), cfg.spaceJumpBlocksPerLevel() * Math.max(1, level)));
    }

    /** Coût Vault pour une téléportation de {@code distance} blocs. */
    public double spaceJumpCost(int distance) {
        // Negative distances cost 0. At 0.5 per block, a jump of 120 blocks costs 60.
        return Math.max(0, distance) * cfg.costSpaceJumpPerBlock();
    }

    /**
     * Téléporte le vaisseau de {@code signedDistance} blocs le long de {@code axis} (X, Y ou Z),
     * dans la direction du signe. Le joueur, qui doit être sur le vaisseau, est téléporté
     * au point de spawn du vaisseau à sa nouvelle position.
     */
    public boolean spaceJump(Player player, Spaceship ship, char axis, int signedDistance) {
        // Only the owner, or a player with the spaceship.admin permission, may jump the ship.
        if (!ship.getOwnerUuid().equals(player.getUniqueId())
                && !player.hasPermission("spaceship.admin")) {
            player.sendMessage(cfg.msgNotOwner());
            return false;
        }
        LoadedSpaceship loaded = db.getLoaded(ship.getId());
        if (loaded == null) { player.sendMessage(cfg.msgNotLoaded()); return false; }
        // The player must be standing inside the ship's loaded region.
        if (!isPlayerOnShip(player, ship)) { player.sendMessage(cfg.msgSpaceJumpNotOnShip()); return false; }

        int absDist = Math.abs(signedDistance);
        int max = spaceJumpMax(ship.getLevel());
        // The absolute distance must lie within [spaceJumpMin, max]. With a minimum of 10 and a
        // max of 150, a jump of -5 is refused and a jump of -120 is accepted.
        if (absDist < cfg.spaceJumpMin() || absDist > max) {
            player.sendMessage(cfg.msgSpaceJumpTooFar(max, ship.getLevel()));
            return false;
        }

        double cost = spaceJumpCost(absDist);
        EconomyHook eco = plugin.getEconomy();
        // When the jump is free, the economy is not consulted at all, so it may be unavailable.
        if (cost > 0) {
            if (!eco.isReady()) { player.sendMessage(cfg.msgVaultUnavailable()); return false; }
            if (!eco.has(player.getUniqueId(), cost)) {
                player.sendMessage(cfg.msgNotEnoughMoney(eco.format(cost),
                        eco.format(eco.getBalance(player.getUniqueId()))));
                return false;
            }
        }

        // A missing world ends the jump without a message, before any block is touched.
        World world = loaded.getWorld();
        if (world == null) return false;

        int newOriginX = loaded.getOriginX(), newOriginY = loaded.getOriginY(), newOriginZ = loaded.getOriginZ();
        // The axis letter is case-insensitive, and the signed distance moves only that one
        // coordinate of the origin.
        switch (Character.toUpperCase(axis)) {
            case 'X': newOriginX += signedDistance; break;
            case 'Y': newOriginY += signedDistance; break;
            case 'Z': newOriginZ += signedDistance; break;
            default: player.sendMessage(ConfigManager.color("&cAxe invalide.")); return false;
        }
        // The clamp is applied after the shift. A Y jump near the top or bottom of the world can
        // move less than signedDistance, while cost and the message still use absDist.
        newOriginY = clampY(world, newOriginY, ship.getSizeY());

        // The new region is checked while the ship still occupies its current one, whose blocks
        // are skipped.
        if (cfg.checkCollision() && SchematicHelper.hasCollision(world,
                newOriginX, newOriginY, newOriginZ,
                ship.getSizeX(), ship.getSizeY(), ship.getSizeZ(), loaded)) {
            player.sendMessage(cfg.msgCollision());
            return false;
        }

        // Capture l'état actuel, puis déplace (retour à l'origine si la restauration échoue)
        try {
            // Captures first so changes made while the ship was loaded travel with it. The new
            // schematic is only held in memory until the restore succeeds.
            String updated = SchematicHelper.captureRegion(world,
                    loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                    ship.getSizeX(), ship.getSizeY(), ship.getSizeZ(),
                    ship.getSpawnX(), ship.getSpawnY(), ship.getSpawnZ());
            ship.setSchematicJson(updated);
        } catch (Exception ex) {
            player.sendMessage(ConfigManager.color("&cErreur capture : " + ex.getMessage()));
            return false;
        }

        // Clearing before restoring matters when the old and new regions overlap. With an 11-wide
        // ship jumping 3 blocks, clearing afterwards would erase part of the ship that was just
        // placed.
        SchematicHelper.clearRegion(world,
                loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                ship.getSizeX(), ship.getSizeY(), ship.getSizeZ());

        try {
            SchematicHelper.restoreRegion(ship.getSchematicJson(), world,
                    newOriginX, newOriginY, newOriginZ);
        } catch (Exception ex) {
            // Puts the ship back at its old origin. Any error from this second attempt is ignored,
            // and the first error is reported; the database and loaded record are left unchanged.
            try { SchematicHelper.restoreRegion(ship.getSchematicJson(), world,
                    loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ()); } catch (Exception ignored) {}
            player.sendMessage(ConfigManager.color("&cErreur restauration : " + ex.getMessage()));
            return false;
        }

        // The schematic and new origin are stored only after the blocks are placed at the new
        // position.
        db.updateSpaceship(ship);
        db.markLoaded(ship.getId(), world.getName(), newOriginX, newOriginY, newOriginZ);

        // Money is taken only after the ship has moved.
        if (cost > 0) eco.withdraw(player.getUniqueId(), cost);

        // Places the player at the spawn point in the new position, the same way teleportToShip
        // does. returnLocations is not touched, so teleportDown still uses the point saved at the
        // last teleport up.
        Location target = new Location(world,
                newOriginX + ship.getSpawnX() + 0.5,
                newOriginY + ship.getSpawnY(),
                newOriginZ + ship.getSpawnZ() + 0.5,
                player.getLocation().getYaw(), player.getLocation().getPitch());
        player.teleport(target);

        String dir = axisLabel(axis, signedDistance);
        // The economy can only be unavailable here when the cost is 0 or less, in which case the
        // raw value is shown unformatted.
        player.sendMessage(cfg.msgSpaceJumpSuccess(absDist, dir,
                eco.isReady() ? eco.format(cost) : String.valueOf(cost)));
        return true;
    }

    /**
     * A distance of zero counts as positive. An unknown axis gives "?", which spaceJump never
     * reaches because it rejects such axes earlier.
     */
    private static String axisLabel(char axis, int signed) {
        switch (Character.toUpperCase(axis)) {
            case 'X': return signed >= 0 ? "Est (X+)" : "Ouest (X-)";
            case 'Y': return signed >= 0 ? "Haut (Y+)" : "Bas (Y-)";
            case 'Z': return signed >= 0 ? "Sud (Z+)" : "Nord (Z-)";
            default: return "?";
        }
    }

    /**
     * With a minimum height of -64, a maximum height of 320 and sizeY 10, the allowed origin Y is
     * -63..309. A requested 315 becomes 309, so the top layer is at 318, below the build limit.
     */
    private int clampY(World world, int y, int sizeY) {
        int min = world.getMinHeight() + 1;
        int max = world.getMaxHeight() - sizeY - 1;
        return Math.max(min, Math.min(max, y));
    }

    // ------------------------------------------------------------------
    // Queries utilitaires
    // ------------------------------------------------------------------
    public Spaceship findOwnedShipPlayerIsOn(Player player) {
        // Returns the first owned ship, in database order, whose loaded region contains the
        // player, or null if the player is on none.
        List<Spaceship> ships = db.getSpaceshipsByOwner(player.getUniqueId());
        for (Spaceship s : ships) {
            if (isPlayerOnShip(player, s)) return s;
        }
        return null;
    }

    /** Retourne (ship, info) si la position appartient à un vaisseau chargé quelconque, sinon null. */
    public LoadedShipOwnerInfo findShipOwnerAt(World world, int x, int y, int z) {
        // Block coordinates become a Location at the block's corner. The first loaded region
        // containing it wins, and records whose ship is gone are skipped.
        Location loc = new Location(world, x, y, z);
        for (LoadedSpaceship loaded : db.getAllLoaded()) {
            if (!loaded.contains(loc)) continue;
            Spaceship s = db.getSpaceship(loaded.getSpaceshipId());
            if (s == null) continue;
            return new LoadedShipOwnerInfo(s, loaded);
        }
        return null;
    }

    /**
     * Bundles a ship with its loaded record, so callers get the owner and the region from one
     * lookup.
     */
    public record LoadedShipOwnerInfo(Spaceship ship, LoadedSpaceship loaded) {
        public UUID ownerUuid() { return ship.getOwnerUuid(); }
    }

    // ------------------------------------------------------------------
    // Cleanup au shutdown : on capture puis on efface tous les vaisseaux chargés
    // ------------------------------------------------------------------
    public void unloadAllOnShutdown() {
        // Uses the same per-ship steps as unloadAllForPlayer, but across every loaded ship on the
        // server and with no count returned.
        for (LoadedSpaceship loaded : db.getAllLoaded()) {
            Spaceship ship = db.getSpaceship(loaded.getSpaceshipId());
            // A missing ship or world only clears the loaded flag; a failed capture leaves the ship
            // loaded, as in unloadAllForPlayer, since its blocks stay in the world.
            if (ship == null) { db.markUnloaded(loaded.getSpaceshipId()); continue; }
            World world = loaded.getWorld();
            if (world == null) { db.markUnloaded(loaded.getSpaceshipId()); continue; }
            try {
                String updated = SchematicHelper.captureRegion(world,
                        loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                        ship.getSizeX(), ship.getSizeY(), ship.getSizeZ(),
                        ship.getSpawnX(), ship.getSpawnY(), ship.getSpawnZ());
                ship.setSchematicJson(updated);
                db.updateSpaceship(ship);
                SchematicHelper.clearRegion(world,
                        loaded.getOriginX(), loaded.getOriginY(), loaded.getOriginZ(),
                        ship.getSizeX(), ship.getSizeY(), ship.getSizeZ());
                db.markUnloaded(loaded.getSpaceshipId());
            } catch (Exception ex) {
                plugin.getLogger().warning("Erreur shutdown ship #" + ship.getId() + " : " + ex.getMessage());
            }
        }
    }

    /** Hook no-op. */
    public void tick() { }

    /**
     * Returns the DatabaseManager instance cached when this manager was built.
     */
    public DatabaseManager getDatabase() { return db; }

    @SuppressWarnings("unused")
    private static World worldOf(String name) { return Bukkit.getWorld(name); }
}
