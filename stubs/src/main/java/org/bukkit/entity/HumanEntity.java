// Stand-in for the Paper server API (not the real one): who clicks in or closes an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}
