package com.draberel;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Gere les "telecommandes" : items physiques (RECOVERY_COMPASS) qui lient le
 * joueur a un bateau. Le lien est stocke en PersistentData (PDC) sur l'item :
 * - clef spaceship_id : LONG, l'id du bateau lie
 * - clef spaceship_remote : BYTE, marqueur "cet item est une telecommande"
 *
 * Le PDC voyage avec l'item, donc le lien est conserve meme si elle est
 * lachee ou deplacee entre coffres, tant que le bateau existe en BDD avec cet ID.
 */
public class RemoteManager {

    private final DrabeRel plugin;
    private final NamespacedKey shipIdKey;
    private final NamespacedKey markerKey;

    public RemoteManager(DrabeRel plugin) {
        this.plugin = plugin;
        // These key names are stored on every remote. Changing them makes existing remotes
        // unrecognised.
        this.shipIdKey = new NamespacedKey(plugin, "spaceship_id");
        this.markerKey = new NamespacedKey(plugin, "spaceship_remote");
    }

    public NamespacedKey getShipIdKey() { return shipIdKey; }
    public NamespacedKey getMarkerKey() { return markerKey; }

    /** L'item est-il une telecommande valide ? */
    public boolean isRemote(ItemStack item) {
        // Requires both the compass type and the marker, so a plain or renamed compass is not a
        // remote.
        if (item == null || item.getType() != Material.RECOVERY_COMPASS) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE);
    }

    /** Retourne l'ID du bateau lie a la telecommande, ou -1 si invalide. */
    public long getShipId(ItemStack item) {
        if (!isRemote(item)) return -1L;
        ItemMeta meta = item.getItemMeta();
        Long id = meta.getPersistentDataContainer().get(shipIdKey, PersistentDataType.LONG);
        // -1 when the item is not a remote or carries no id.
        return id == null ? -1L : id;
    }

    /** Construit une nouvelle telecommande liee au bateau donne. */
    public ItemStack buildRemote(Spaceship ship) {
        ItemStack item = new ItemStack(Material.RECOVERY_COMPASS);
        ItemMeta meta = item.getItemMeta();
        // Without meta, the plain compass has no marker, and isRemote rejects it.
        if (meta == null) return item;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The marker value itself is not read. Only its presence counts.
        pdc.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(shipIdKey, PersistentDataType.LONG, ship.getId());

        applyDisplay(meta, ship);
        item.setItemMeta(meta);
        return item;
    }

    /** Met a jour nom + lore de la telecommande (apres rename, upgrade, etc.). */
    public void refreshRemote(ItemStack item, Spaceship ship) {
        if (!isRemote(item) || ship == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Only the name and lore change. The stored ship id and marker stay as they are.
        applyDisplay(meta, ship);
        item.setItemMeta(meta);
    }

    private void applyDisplay(ItemMeta meta, Spaceship ship) {
        meta.setDisplayName(ConfigManager.color("&b&l\u2730 &fTelecommande &7- &b" + ship.getName()));
        List<String> lore = new ArrayList<>();
        lore.add(ConfigManager.color("&7ID : &f#" + ship.getId()));
        lore.add(ConfigManager.color("&7Niveau : &e" + ship.getLevel()));
        lore.add(ConfigManager.color("&7Taille : &f" + ship.getSizeX() + "x" + ship.getSizeY() + "x" + ship.getSizeZ()));
        lore.add("");
        lore.add(ConfigManager.color("&eClic gauche &8: &7invoquer / decharger"));
        lore.add(ConfigManager.color("&eClic droit &8: &7monter / redescendre"));
        lore.add(ConfigManager.color("&eShift + clic droit &8: &7parametres"));
        // Replaces the whole lore, so any earlier lines are dropped.
        meta.setLore(lore);
    }
}
