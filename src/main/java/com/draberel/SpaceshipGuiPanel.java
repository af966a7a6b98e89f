package com.draberel;

import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Abstraction des panneaux GUI du plugin (panneau de gestion d'un spaceship,
 * menu de saut). Chaque panneau ouvre son propre inventaire et porte la logique
 * de clic ; le {@link SpaceshipGUIListener} détecte le clic via le
 * {@link SpaceshipGUIHolder} puis délègue à {@link #handleClick}.
 */
public interface SpaceshipGuiPanel {
    /**
     * Traite un clic dans l'inventaire du panneau. L'événement est déjà annulé
     * et seuls les clics dans l'inventaire supérieur (le notre) sont transmis.
     */
    void handleClick(InventoryClickEvent event);
}
