/*
 * Drives a 36-slot chest menu in which a player picks a jump direction and distance for one
 * spaceship, then hands that choice to the spaceship manager. The whole selection lives in two
 * fields: an axis character and a signed distance whose sign is the direction along that axis.
 * open() builds the inventory, fills it through render(), registers the panel with
 * SpaceshipGUIListener and shows it. Each click goes through handleClick, which changes the state
 * and calls render() again to redraw every slot. Confirm closes the menu and passes the axis and
 * signed distance to spaceJump.
 */
package com.draberel;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI de saut spatial. Permet de choisir un axe (X,Y,Z), sens (+/-),
 * distance, et confirmer.
 */
public class SpaceJumpGUI implements SpaceshipGuiPanel {

    /**
     * Four rows of nine, so the slot constants below are raw indices from 0 to 35: 4 is the
     * top-row centre and 31 the bottom-row centre.
     */
    private static final int SIZE = 36;

    private static final int SLOT_INFO     = 4;
    // Axes
    private static final int SLOT_X_MINUS  = 11;
    private static final int SLOT_X_PLUS   = 12;
    private static final int SLOT_Z_MINUS  = 13;
    private static final int SLOT_Z_PLUS   = 14;
    private static final int SLOT_Y_MINUS  = 15;
    private static final int SLOT_Y_PLUS   = 16;
    // Distance
    private static final int SLOT_M50      = 19;
    private static final int SLOT_M10      = 20;
    private static final int SLOT_M1       = 21;
    /**
     * Centre of the third row, with the three decrease buttons on its left and the three increase
     * buttons on its right.
     */
    private static final int SLOT_DIST     = 22;
    private static final int SLOT_P1       = 23;
    private static final int SLOT_P10      = 24;
    private static final int SLOT_P50      = 25;
    // Actions
    private static final int SLOT_CONFIRM  = 31;
    /**
     * The last slot of the inventory, in the bottom-right corner.
     */
    private static final int SLOT_CANCEL   = 35;

    private final DrabeRel plugin;
    private final Player player;
    private final Spaceship ship;
    /**
     * Created with a reference to this panel, but it only receives the inventory once open() has
     * created it.
     */
    private final SpaceshipGUIHolder holder;
    /**
     * Null until open() runs, so render() cannot be called before open().
     */
    private Inventory inv;

    /**
     * Only ever set to 'X', 'Y' or 'Z', by this default and by the direction buttons.
     */
    private char axis = 'X';
    /**
     * The magnitude is the jump length in blocks and the sign is the direction on the axis; for
     * example -25 with axis 'Z' means 25 blocks toward Z-. render() keeps the magnitude between 1
     * and the level maximum.
     */
    private int signedDistance = 10;

    public SpaceJumpGUI(DrabeRel plugin, Player player, Spaceship ship) {
        this.plugin = plugin;
        this.player = player;
        this.ship = ship;
        this.holder = new SpaceshipGUIHolder(this);
    }

    /**
     * Slots are filled before the inventory is shown, and the panel is registered with
     * SpaceshipGUIListener before the player can click anything.
     */
    public void open() {
        String title = ConfigManager.color("&8⟼ &bSaut Spatial &8— &f" + ship.getName());
        inv = Bukkit.createInventory(holder, SIZE, title);
        holder.setInventory(inv);
        render();
        SpaceshipGUIListener.registerOpenJump(player, this);
        player.openInventory(inv);
    }

    public Spaceship getShip() {
        return ship;
    }

    /**
     * Redraws every slot from the current state: all 36 slots are first painted with filler panes
     * and the active ones are then overwritten, so any slot not set below stays a blank pane.
     */
    private void render() {
        for (int i = 0; i < SIZE; i++) {
            inv.setItem(i, filler());
        }

        // The maximum depends on the ship's level, and clamping here also corrects a stored
        // distance that is now too long while keeping its sign; e.g. with a max of 30, -40 becomes
        // -30.
        int max = plugin.getSpaceshipManager().spaceJumpMax(ship.getLevel());
        if (Math.abs(signedDistance) > max) {
            signedDistance = (signedDistance < 0 ? -1 : 1) * max;
        }
        // Raises 0 to 1, so the distance is never zero after a render and exactly one direction
        // button shows as selected.
        if (Math.abs(signedDistance) < 1) {
            signedDistance = 1;
        }
        double cost = plugin.getSpaceshipManager().spaceJumpCost(Math.abs(signedDistance));
        // Without a ready economy the balance shows "-" and the cost is printed as a raw double
        // instead of a formatted amount.
        EconomyHook eco = plugin.getEconomy();
        String balance = eco.isReady() ? eco.format(eco.getBalance(player.getUniqueId())) : "-";
        String costStr = eco.isReady() ? eco.format(cost) : String.valueOf(cost);

        // Info
        inv.setItem(SLOT_INFO, item(Material.ENDER_EYE, "&b&l✰ Saut Spatial",
                List.of(
                        "&7Spaceship : &f" + ship.getName(),
                        "&7Niveau : &e" + ship.getLevel() + " &7(max &f" + max + " &7blocs)",
                        "&7Direction : &b" + dirLabel(),
                        "&7Distance : &f" + Math.abs(signedDistance),
                        "&7Cout : &6" + costStr,
                        "&7Solde : &6" + balance
                )));

        // Axe Ouest / Est
        inv.setItem(SLOT_X_MINUS, dirButton('X', -1, "&aX-", "Ouest"));
        inv.setItem(SLOT_X_PLUS, dirButton('X', 1, "&aX+", "Est"));
        // Axe Nord /Sud
        inv.setItem(SLOT_Z_MINUS, dirButton('Z', -1, "&aZ-", "Nord"));
        inv.setItem(SLOT_Z_PLUS, dirButton('Z', 1, "&aZ+", "Sud"));
        // Axe Bas /Haut
        inv.setItem(SLOT_Y_MINUS, dirButton('Y', -1, "&aY-", "Bas"));
        inv.setItem(SLOT_Y_PLUS, dirButton('Y', 1, "&aY+", "Haut"));

        // Distance
        inv.setItem(SLOT_M50, item(Material.RED_CONCRETE, "&c-50", List.of("&7Reduit la distance.")));
        inv.setItem(SLOT_M10, item(Material.RED_CONCRETE, "&c-10", List.of("&7Reduit la distance.")));
        inv.setItem(SLOT_M1, item(Material.RED_CONCRETE, "&c-1", List.of("&7Reduit la distance.")));
        inv.setItem(SLOT_DIST, item(Material.PAPER,
                "&f&lDistance : " + Math.abs(signedDistance),
                List.of("&7Cout : &6" + costStr, "&7Max : &f" + max, "&7Direction : &b" + dirLabel())));
        inv.setItem(SLOT_P1, item(Material.LIME_CONCRETE, "&a+1", List.of("&7Augmente la distance.")));
        inv.setItem(SLOT_P10, item(Material.LIME_CONCRETE, "&a+10", List.of("&7Augmente la distance.")));
        inv.setItem(SLOT_P50, item(Material.LIME_CONCRETE, "&a+50", List.of("&7Augmente la distance.")));

        // Confirmer
        boolean canAfford = !eco.isReady() || eco.has(player.getUniqueId(), cost);
        inv.setItem(SLOT_CONFIRM, item(canAfford ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
                canAfford ? "&a&l✔ CONFIRMER" : "&c✘ Fonds insuffisants",
                List.of("&7Direction : &b" + dirLabel(),
                        "&7Distance : &f" + Math.abs(signedDistance),
                        "&7Cout : &6" + costStr,
                        "",
                        canAfford ? "&aClic pour lancer le saut." : "&cVotre solde est trop bas.")));

        // Annuler
        inv.setItem(SLOT_CANCEL, item(Material.BARRIER, "&c✘ Annuler", List.of("&7Ferme la fenetre.")));
    }

    /**
     * The positive side is chosen for a zero or positive distance. The "?" branch needs an axis
     * other than X, Y or Z, which this class never assigns.
     */
    private String dirLabel() {
        return switch (axis) {
            case 'X' -> (signedDistance >= 0) ? "Est (X+)" : "Ouest (X-)";
            case 'Z' -> (signedDistance >= 0) ? "Sud (Z+)" : "Nord (Z-)";
            case 'Y' -> (signedDistance >= 0) ? "Haut (Y+)" : "Bas (Y-)";
            default -> "?";
        };
    }

    /**
     * A button is highlighted only when both its axis and its sign match the state; e.g. axis 'Z'
     * with distance -5 selects only Z- (Nord).
     */
    private ItemStack dirButton(char dirAxis, int sign, String name, String label) {
        boolean selected = (axis == dirAxis) && (Integer.signum(signedDistance) == sign);
        return item(selected ? Material.LIME_STAINED_GLASS_PANE : Material.GRAY_STAINED_GLASS_PANE,
                (selected ? "&a&l" : "&7") + name + " &7(" + label + ")",
                List.of(selected ? "&aSelectionne" : "&7Clic pour selectionner"));
    }

    /**
     * Gives the background panes a blank single-space name instead of the default item name.
     */
    private ItemStack filler() {
        ItemStack it = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Translates color codes in the name and in each lore line through ConfigManager.color; an
     * item without meta is returned plain.
     */
    private ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ConfigManager.color(name));
            List<String> colored = new ArrayList<>(lore.size());
            for (String s : lore) {
                colored.add(ConfigManager.color(s));
            }
            meta.setLore(colored);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Dispatches on the raw slot, so only the menu's own slots 0 to 35 can match a case; clicks in
     * the player's inventory have higher raw slots and fall to the empty default.
     */
    @Override
    public void handleClick(InventoryClickEvent event) {
        int slot = event.getRawSlot();
        switch (slot) {
            // Direction buttons keep the current magnitude and only replace axis and sign; e.g.
            // going from X+ with 20 to Y- gives axis 'Y' and -20.
            case SLOT_X_MINUS -> {
                axis = 'X';
                signedDistance = -Math.abs(currentDist());
                render();
            }
            case SLOT_X_PLUS -> {
                axis = 'X';
                signedDistance = Math.abs(currentDist());
                render();
            }
            case SLOT_Z_MINUS -> {
                axis = 'Z';
                signedDistance = -Math.abs(currentDist());
                render();
            }
            case SLOT_Z_PLUS -> {
                axis = 'Z';
                signedDistance = Math.abs(currentDist());
                render();
            }
            case SLOT_Y_MINUS -> {
                axis = 'Y';
                signedDistance = -Math.abs(currentDist());
                render();
            }
            case SLOT_Y_PLUS -> {
                axis = 'Y';
                signedDistance = Math.abs(currentDist());
                render();
            }

            case SLOT_M50 -> adjust(-50, event.getClick());
            case SLOT_M10 -> adjust(-10, event.getClick());
            case SLOT_M1 -> adjust(-1, event.getClick());
            case SLOT_P1 -> adjust(1, event.getClick());
            case SLOT_P10 -> adjust(10, event.getClick());
            case SLOT_P50 -> adjust(50, event.getClick());

            // A zero distance would be sent as positive; the menu is closed before spaceJump runs.
            case SLOT_CONFIRM -> {
                int sign = Integer.signum(signedDistance);
                if (sign == 0) {
                    sign = 1;
                }
                int abs = Math.abs(signedDistance);
                player.closeInventory();
                plugin.getSpaceshipManager().spaceJump(player, ship, axis, sign * abs);
            }

            case SLOT_CANCEL -> player.closeInventory();
            default -> {
            }
        }
    }

    /**
     * Never below 1, so a direction change always yields a nonzero signed value.
     */
    private int currentDist() {
        int d = Math.abs(signedDistance);
        return d == 0 ? 1 : d;
    }

    /**
     * Changes the magnitude while keeping the direction, clamped to 1..max before render(); e.g.
     * -10 with a shift-click on -50 uses a step of -500, abs 10-500 = -490 is raised to 1, so the
     * result is -1.
     */
    private void adjust(int delta, ClickType click) {
        // Shift-clic : pas multiplie par 10
        if (click == ClickType.SHIFT_LEFT
                || click == ClickType.SHIFT_RIGHT) {
            delta *= 10;
        }
        int sign = Integer.signum(signedDistance);
        if (sign == 0) {
            sign = 1;
        }
        int abs = Math.abs(signedDistance) + delta;
        if (abs < 1) {
            abs = 1;
        }
        int max = plugin.getSpaceshipManager().spaceJumpMax(ship.getLevel());
        // For example, with a max of 64, 60 plus a +10 click gives 70, stored as 64.
        if (abs > max) {
            abs = max;
        }
        signedDistance = sign * abs;
        render();
    }
}
