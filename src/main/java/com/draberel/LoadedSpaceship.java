package com.draberel;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Un spaceship actuellement pose dans un monde, tel que DatabaseManager le lit :
 * l'ID du bateau, le nom du monde, l'origine (coin minimal) et la taille.
 */
public class LoadedSpaceship {

    private final long spaceshipId;
    private final String worldName;
    private final int originX, originY, originZ;
    private final int sizeX, sizeY, sizeZ;

    public LoadedSpaceship(long spaceshipId, String worldName,
                           int originX, int originY, int originZ,
                           int sizeX, int sizeY, int sizeZ) {
        this.spaceshipId = spaceshipId;
        this.worldName = worldName;
        this.originX = originX; this.originY = originY; this.originZ = originZ;
        this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
    }

    public long getSpaceshipId() { return spaceshipId; }
    public String getWorldName() { return worldName; }
    public int getOriginX() { return originX; }
    public int getOriginY() { return originY; }
    public int getOriginZ() { return originZ; }
    public int getSizeX() { return sizeX; }
    public int getSizeY() { return sizeY; }
    public int getSizeZ() { return sizeZ; }

    /** Le monde du bateau, ou null s'il n'est pas charge sur le serveur. */
    public World getWorld() { return Bukkit.getWorld(worldName); }

    /** La position est-elle dans le bateau ? Meme monde, boite semi-ouverte [origine, origine + taille). */
    public boolean contains(Location loc) {
        if (loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) return false;
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        return x >= originX && x < originX + sizeX
                && y >= originY && y < originY + sizeY
                && z >= originZ && z < originZ + sizeZ;
    }
}
