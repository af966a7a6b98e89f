package com.draberel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Recolle les events joueurs :
 * - join : enregistre le joueur en BDD, supprime les telecommandes orphelines
 * - death : memorise le bateau charge associe au joueur au moment du deces
 * - respawn : si un bateau a ete memorise, renvoyer le joueur a son point de spawn
 * - quit : nettoie sa session active (descendre du bateau, dechargement de ses bateaux)
 */
public class PlayerListener implements Listener {

    private final DrabeRel plugin;
    /** Joueurs morts -> ID du spaceship vers lequel teleporter au respawn. */
    private final Map<UUID, Long> deathOnShip = new HashMap<>();

    public PlayerListener(DrabeRel plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // MONITOR priority: only records and cleans up, and does not change the join.
        plugin.getDatabaseManager().upsertPlayer(player);
        int removed = plugin.getSpaceshipManager().sanitizePlayerRemotes(player);
        if (removed > 0) {
            player.sendMessage(plugin.getConfigManager().prefix()
                    + ConfigManager.color("&7" + removed + " telecommande(s) invalide(s) ont ete supprimees."));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Le joueur est sur un de ses bateaux au moment du deces ? On memorise pour
        // le respawn le bateau qui contient la localisation ; sinon le premier
        // bateau charge qu'il possede.
        Location loc = player.getLocation();
        if (loc.getWorld() == null) return;
        for (LoadedSpaceship ls : plugin.getDatabaseManager().getLoadedByOwner(player.getUniqueId())) {
            if (ls.contains(loc)) {
                deathOnShip.put(player.getUniqueId(), ls.getSpaceshipId());
                return;
            }
        }
        // Fallback : prendre le premier bateau possede charge.
        List<LoadedSpaceship> all = plugin.getDatabaseManager().getLoadedByOwner(player.getUniqueId());
        if (!all.isEmpty()) deathOnShip.put(player.getUniqueId(), all.get(0).getSpaceshipId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Removed so a stored ship affects only the next respawn.
        Long shipId = deathOnShip.remove(player.getUniqueId());
        if (shipId == null) return;
        Spaceship ship = plugin.getDatabaseManager().getSpaceship(shipId);
        // If the ship was deleted or unloaded since the death, the default respawn location is
        // kept.
        if (ship == null) return;
        LoadedSpaceship ls = plugin.getDatabaseManager().getLoaded(shipId);
        if (ls == null) return;
        World world = ls.getWorld();
        if (world == null) return;

        // +0.5 centres the player on the spawn block in X and Z. For example, originX 96 and
        // spawnX 4 give 100.5.
        Location target = new Location(world,
                ls.getOriginX() + ship.getSpawnX() + 0.5,
                ls.getOriginY() + ship.getSpawnY(),
                ls.getOriginZ() + ship.getSpawnZ() + 0.5);
        event.setRespawnLocation(target);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Exceptions are caught and logged so one failing step does not break quit handling.
        try {
            // Redescend le joueur s'il est sur un de ses bateaux.
            Spaceship onShip = plugin.getSpaceshipManager().findOwnedShipPlayerIsOn(player);
            if (onShip != null) {
                // Runs before unloading, while the ship is still loaded.
                plugin.getSpaceshipManager().teleportDown(player, onShip);
            }
            // Decharge tous les bateaux du joueur.
            plugin.getSpaceshipManager().unloadAllForPlayer(player.getUniqueId());
        } catch (Exception ex) {
            plugin.getLogger().warning("Erreur quit pour " + player.getName() + " : " + ex.getMessage());
        }
    }
}
