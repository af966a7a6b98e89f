/*
 * Holds one stored spaceship as a mutable record. The id and the owner are fixed at construction,
 * while the name, size, relative spawn, schematic and settings JSON, level and last loaded level
 * can all be changed through setters. The command code reads these values for listing, info and
 * remote handling, and the size is printed as X×Y×Z.
 */
package com.draberel;

import java.util.UUID;

public class Spaceship {

    /**
     * This id is the value that command lookups and remote items are matched against, for example
     * in the remote count during give.
     */
    private final long id;
    private final UUID ownerUuid;
    private String name;
    private int sizeX;
    private int sizeY;
    private int sizeZ;
    /**
     * The info command shows these three values labelled as relative coordinates.
     */
    private int spawnX;
    private int spawnY;
    private int spawnZ;
    /**
     * The schematic and the settings are kept as raw JSON strings. Nothing in this class parses
     * them.
     */
    private String schematicJson;
    private String settingsJson;
    private int level;
    /**
     * Its accessors are deprecated, and the info command shows the economy hook's balance rather
     * than this value.
     */
    private int money;
    /**
     * Stored independently of level, and nothing in this class keeps the two in step.
     */
    private int lastLoadedLevel;

    public Spaceship(long id, UUID ownerUuid, String name, int sizeX, int sizeY, int sizeZ,
                     int spawnX, int spawnY, int spawnZ, String schematicJson, String settingsJson,
                     int level, int money, int lastLoadedLevel) {
        this.id = id;
        this.ownerUuid = ownerUuid;
        this.name = name;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
        this.schematicJson = schematicJson;
        this.settingsJson = settingsJson;
        this.level = level;
        this.money = money;
        this.lastLoadedLevel = lastLoadedLevel;
    }

    public long getId() { return id; }
    public UUID getOwnerUuid() { return ownerUuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getSizeX() { return sizeX; }
    public int getSizeY() { return sizeY; }
    public int getSizeZ() { return sizeZ; }
    /**
     * All three axes are set together, and the spawn setter below works the same way.
     */
    public void setSize(int x, int y, int z) { this.sizeX = x; this.sizeY = y; this.sizeZ = z; }

    public int getSpawnX() { return spawnX; }
    public int getSpawnY() { return spawnY; }
    public int getSpawnZ() { return spawnZ; }
    public void setSpawn(int x, int y, int z) { this.spawnX = x; this.spawnY = y; this.spawnZ = z; }

    public String getSchematicJson() { return schematicJson; }
    public void setSchematicJson(String schematicJson) { this.schematicJson = schematicJson; }
    public String getSettingsJson() { return settingsJson; }
    public void setSettingsJson(String settingsJson) { this.settingsJson = settingsJson; }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }

    @Deprecated
    public int getMoney() { return money; }
    @Deprecated
    public void setMoney(int money) { this.money = money; }

    public int getLastLoadedLevel() { return lastLoadedLevel; }
    public void setLastLoadedLevel(int lastLoadedLevel) { this.lastLoadedLevel = lastLoadedLevel; }
}
