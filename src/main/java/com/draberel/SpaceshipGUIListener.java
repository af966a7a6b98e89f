package com.draberel;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Écoute les interactions avec les GUI ({@link SpaceshipGUI} et
 * {@link SpaceJumpGUI}) et la saisie de renommage dans le chat.
 *
 * <p>Les clics sont détectés via notre {@link SpaceshipGUIHolder} (et non le
 * titre évolutif), puis délégués au {@link SpaceshipGuiPanel} porté par le
 * holder. Les InventoryDrag sont annulés par sécurité.
 */
public class SpaceshipGUIListener implements Listener {

    private final DrabeRel plugin;

    /** Joueur -> GUI actuellement ouvert (gestion ou saut). */
    private static final Map<UUID, SpaceshipGuiPanel> OPEN_GUIS = new ConcurrentHashMap<>();
    /** Joueur -> ID du spaceship en attente de renommage via le chat. */
    private static final Map<UUID, Long> PENDING_RENAME = new ConcurrentHashMap<>();

    /**
     * Instances only come from register(), which also registers the event handlers.
     */
    private SpaceshipGUIListener(DrabeRel plugin) {
        this.plugin = plugin;
    }

    public static void register(DrabeRel plugin) {
        plugin.getServer().getPluginManager()
                .registerEvents(new SpaceshipGUIListener(plugin), plugin);
    }

    /**
     * Each player has one entry, so opening another panel replaces the previous one.
     */
    static void registerOpen(Player player, SpaceshipGUI gui) {
        OPEN_GUIS.put(player.getUniqueId(), gui);
    }

    static void registerOpenJump(Player player, SpaceJumpGUI gui) {
        OPEN_GUIS.put(player.getUniqueId(), gui);
    }

    /**
     * The map is written on the main thread but removed from on the asynchronous chat thread,
     * which is why both maps are concurrent.
     */
    static void registerPendingRename(Player player, Spaceship ship) {
        PENDING_RENAME.put(player.getUniqueId(), ship.getId());
    }

    /**
     * LOWEST priority lets the cancellation happen before listeners at later priorities run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof SpaceshipGUIHolder holder)) return;

        // Annule TOUJOURS l'interaction dans notre GUI (empêche de déplacer
        // les items décoratifs et le contenu du menu).
        event.setCancelled(true);

        // Seuls les clics dans l'inventaire supérieur (le menu) sont transmis
        // au panneau ; ceux dans l'inventaire du joueur sont ignorés.
        if (event.getClickedInventory() == null
                || event.getClickedInventory() != top) {
            return;
        }

        holder.getPanel().handleClick(event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof SpaceshipGUIHolder)) return;
        // Interdit le drag-and-drop dans nos GUI par sécurité.
        event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Closing any plugin menu drops the player's entry, whichever panel was open.
        if (!(event.getPlayer() instanceof Player p)) return;
        Inventory top = event.getInventory();
        if (top.getHolder() instanceof SpaceshipGUIHolder) {
            OPEN_GUIS.remove(p.getUniqueId());
        }
    }

    /** Saisie du nouveau nom dans le chat. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // remove takes the entry atomically, so only the first chat message after a rename request
        // is consumed.
        Long shipId = PENDING_RENAME.remove(player.getUniqueId());
        if (shipId == null) return;

        String raw = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Cancelling the event keeps the typed name from being broadcast to chat.
        event.setCancelled(true);

        // Le renommage touche à la base de données et aux items : on passe
        // sur le thread principal.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // "cancel" in any case, or an empty message, aborts the rename. The pending entry is
            // already gone, so renaming needs a new click.
            if (raw.equalsIgnoreCase("cancel") || raw.isEmpty()) {
                player.sendMessage(plugin.getConfigManager().prefix()
                        + ConfigManager.color("&7Renommage annule."));
                return;
            }
            // Names are cut to 32 characters, so a 40-character input keeps its first 32.
            String newName = raw.length() > 32 ? raw.substring(0, 32) : raw;
            // The ship is reloaded by id and its owner checked again, since it may have been
            // deleted or changed since the click.
            Spaceship target = plugin.getDatabaseManager().getSpaceship(shipId);
            if (target == null || !target.getOwnerUuid().equals(player.getUniqueId())) {
                player.sendMessage(plugin.getConfigManager().prefix()
                        + ConfigManager.color("&cImpossible de renommer ce spaceship."));
                return;
            }
            target.setName(newName);
            plugin.getDatabaseManager().updateSpaceship(target);
            // Met à jour la télécommande en main si elle cible ce spaceship.
            ItemStack hand = player.getInventory().getItemInMainHand();
            // A remote matches when its persistent ship-id key equals the renamed ship's id.
            if (plugin.getRemoteManager().isRemote(hand) && hand.getItemMeta() != null
                    && shipId.equals(hand.getItemMeta().getPersistentDataContainer().get(
                            plugin.getRemoteManager().getShipIdKey(),
                            PersistentDataType.LONG))) {
                plugin.getRemoteManager().refreshRemote(hand, target);
                player.getInventory().setItemInMainHand(hand);
            }
            player.sendMessage(plugin.getConfigManager().prefix()
                    + ConfigManager.color("&aSpaceship renomme : &b" + newName));
        });
    }
}
