package com.draberel;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder personnalisé utilisé par les GUI du plugin (panneau de gestion
 * du spaceship {@link SpaceshipGUI} et menu de saut {@link SpaceJumpGUI}). Il
 * identifie de manière fiable l'inventaire de NOTRE interface lors des clics et
 * de la fermeture, tout en portant une référence vers le {@link SpaceshipGuiPanel}
 * propriétaire de la logique.
 */
public class SpaceshipGUIHolder implements InventoryHolder {

    /**
     * The listener recognises plugin menus by this holder type and routes their clicks to this
     * panel.
     */
    private final SpaceshipGuiPanel panel;
    private Inventory inventory;

    public SpaceshipGUIHolder(SpaceshipGuiPanel panel) {
        this.panel = panel;
    }

    /** Renseigne l'inventaire créé autour de ce holder. */
    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Le panneau (gestion / saut) propriétaire de la logique de clic. */
    public SpaceshipGuiPanel getPanel() {
        return panel;
    }
}
