package com.draberel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Sérialise une région de blocs en JSON custom (palette + runs RLE), et la
 * relit. Format optimisé pour réduire la taille du JSON :
 *
 * <pre>{@code
 * {
 *   "size": [w, h, l],
 *   "spawn": [dx, dy, dz],
 *   "palette": ["minecraft:air", "minecraft:smooth_stone", ...],
 *   "blocks": [[idx, count], [idx, count], ...],
 *   "containers": [
 *     { "x": dx, "y": dy, "z": dz, "items": [
 *       { "slot": 0, "data": "<base64 ItemStack>" }, ...
 *     ] },
 *     ...
 *   ]
 * }
 * }</pre>
 *
 * Le champ {@code containers} est optionnel ; absent si aucune caisse/coffre
 * n'a de contenu. La clé {@code data} contient la sérialisation binaire de
 * l'ItemStack (encodée Base64) via {@link org.bukkit.inventory.ItemStack#serializeAsBytes()}.
 */
public final class SchematicHelper {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String AIR = "minecraft:air";

    private SchematicHelper() {}

    /**
     * Capture TOUS les blocs de la région en air inclus (fidélité structurelle).
     */
    public static String captureRegion(World world, int originX, int originY, int originZ,
                                       int sizeX, int sizeY, int sizeZ,
                                       int spawnX, int spawnY, int spawnZ) {
        // Each distinct state string gets a palette index in order of first appearance. The map
        // gives fast lookup and the list gives the written order.
        Map<String, Integer> paletteIndex = new LinkedHashMap<>();
        List<String> palette = new ArrayList<>();
        List<int[]> blocks = new ArrayList<>();
        JsonArray containers = new JsonArray();

        // -1 means no run has started yet, so the first block opens a run instead of closing an
        // empty one.
        int currentIdx = -1;
        int run = 0;

        // The y, then z, then x order gives flat index y*(sizeZ*sizeX) + z*sizeX + x.
        // restoreRegion and expandSchematic decode with exactly this order.
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    Block b = world.getBlockAt(originX + x, originY + y, originZ + z);
                    String state = b.getBlockData().getAsString();
                    Integer idx = paletteIndex.get(state);
                    if (idx == null) {
                        idx = palette.size();
                        palette.add(state);
                        paletteIndex.put(state, idx);
                    }
                    if (idx == currentIdx) {
                        run++;
                    } else {
                        if (currentIdx != -1) blocks.add(new int[]{ currentIdx, run });
                        currentIdx = idx;
                        run = 1;
                    }

                    BlockState bs = b.getState(false);
                    if (bs instanceof Container container) {
                        // Container coordinates are offsets from the origin, not world
                        // coordinates.
                        JsonObject entry = serializeContainer(container, x, y, z);
                        if (entry != null) containers.add(entry);
                    }
                }
            }
        }
        // This closes the last run. If any size is zero, no block was visited and "blocks" stays
        // empty.
        if (run > 0) blocks.add(new int[]{ currentIdx, run });

        JsonObject root = new JsonObject();
        JsonArray sizeArr = new JsonArray();
        sizeArr.add(sizeX); sizeArr.add(sizeY); sizeArr.add(sizeZ);
        root.add("size", sizeArr);

        JsonArray spawnArr = new JsonArray();
        spawnArr.add(spawnX); spawnArr.add(spawnY); spawnArr.add(spawnZ);
        root.add("spawn", spawnArr);

        JsonArray paletteArr = new JsonArray();
        for (String p : palette) paletteArr.add(p);
        root.add("palette", paletteArr);

        JsonArray blocksArr = new JsonArray();
        for (int[] r : blocks) {
            JsonArray ja = new JsonArray();
            ja.add(r[0]); ja.add(r[1]);
            blocksArr.add(ja);
        }
        root.add("blocks", blocksArr);

        // The key is left out when no container held items, so readers must treat it as optional.
        if (containers.size() > 0) {
            root.add("containers", containers);
        }

        return GSON.toJson(root);
    }

    /**
     * Sérialise le contenu d'un container (coffre, caisse, etc.) au format
     * compact :
     *
     * <pre>{@code
     * { "x": 3, "y": 1, "z": 4, "items": [
     *     { "slot": 0, "data": "..." },
     *     { "slot": 1, "data": "..." }
     * ]}
     * }</pre>
     *
     * <p>Utilise {@link Container#getSnapshotInventory()} pour capturer le
     * contenu actuel. Les slots vides ne figurent pas dans le JSON. Retourne
     * {@code null} si le container est vide.</p>
     */
    private static JsonObject serializeContainer(Container container, int x, int y, int z) {
        Inventory inv = container.getSnapshotInventory();
        if (inv == null) return null;

        JsonArray items = new JsonArray();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            // Null and air stacks are skipped, so stored slots can have gaps. This is why each
            // item carries its own slot number.
            if (stack == null || stack.getType().isAir()) continue;
            JsonObject e = new JsonObject();
            e.addProperty("slot", slot);
            e.addProperty("data", Base64.getEncoder().encodeToString(stack.serializeAsBytes()));
            items.add(e);
        }
        // Returning null keeps containers with no items out of "containers".
        if (items.size() == 0) return null;

        JsonObject obj = new JsonObject();
        obj.addProperty("x", x);
        obj.addProperty("y", y);
        obj.addProperty("z", z);
        obj.add("items", items);
        return obj;
    }

    /**
     * Restaure une schematic JSON sur la région commençant à {@code (originX, originY, originZ)}.
     * Les containers (caisses, coffres) sont repeuplés depuis le champ {@code containers}.
     */
    public static void restoreRegion(String json, World world, int originX, int originY, int originZ) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray sizeArr = root.getAsJsonArray("size");
        int sizeX = sizeArr.get(0).getAsInt();
        int sizeY = sizeArr.get(1).getAsInt();
        int sizeZ = sizeArr.get(2).getAsInt();

        JsonArray paletteArr = root.getAsJsonArray("palette");
        // The array keeps the JSON length and order because runs refer to palette entries by
        // index.
        BlockData[] palette = new BlockData[paletteArr.size()];
        for (int i = 0; i < paletteArr.size(); i++) {
            String state = paletteArr.get(i).getAsString();
            try {
                palette[i] = Bukkit.createBlockData(state);
            } catch (IllegalArgumentException ex) {
                // An unparsable state becomes air instead of being dropped, so later indices still
                // point at the right entries.
                palette[i] = Bukkit.createBlockData(Material.AIR);
            }
        }

        JsonArray blocksArr = root.getAsJsonArray("blocks");
        int cursor = 0;
        // With a total of zero the run loop never starts, so the modulo and division below never
        // see a zero size.
        int total = sizeX * sizeY * sizeZ;
        for (int i = 0; i < blocksArr.size() && cursor < total; i++) {
            JsonArray pair = blocksArr.get(i).getAsJsonArray();
            int idx = pair.get(0).getAsInt();
            int len = pair.get(1).getAsInt();
            BlockData data = palette[idx];
            // Cells past the total are ignored. If the runs cover fewer cells, the remaining world
            // blocks are left as they were.
            for (int j = 0; j < len && cursor < total; j++, cursor++) {
                // This inverts the capture order. For size 3x2x4 and cursor 14: x=14%3=2,
                // z=(14/3)%4=0, y=14/12=1, and 1*12+0*3+2 gives 14 back.
                int x = cursor % sizeX;
                int z = (cursor / sizeX) % sizeZ;
                int y = cursor / (sizeX * sizeZ);
                Block b = world.getBlockAt(originX + x, originY + y, originZ + z);
                // Passing false sets the block without physics updates, so neighbours don't react
                // to a partly pasted region.
                b.setBlockData(data, false);
            }
        }

        // Containers are filled only after every block is placed, because the container block must
        // already exist at its position.
        JsonElement contEl = root.get("containers");
        if (contEl != null && contEl.isJsonArray()) {
            for (JsonElement el : contEl.getAsJsonArray()) {
                JsonObject obj = el.getAsJsonObject();
                int x = obj.get("x").getAsInt();
                int y = obj.get("y").getAsInt();
                int z = obj.get("z").getAsInt();
                Block b = world.getBlockAt(originX + x, originY + y, originZ + z);
                BlockState bs = b.getState(false);
                // Entries whose block is no longer a container are skipped silently.
                if (!(bs instanceof Container container)) continue;
                // The block's own inventory, as captured: for a double chest, only its half.
                Inventory inv = container.getSnapshotInventory();
                if (inv == null) continue;
                JsonArray items = obj.getAsJsonArray("items");
                for (JsonElement itemEl : items) {
                    JsonObject itemObj = itemEl.getAsJsonObject();
                    int slot = itemObj.get("slot").getAsInt();
                    String b64 = itemObj.get("data").getAsString();
                    try {
                        byte[] bytes = Base64.getDecoder().decode(b64);
                        ItemStack stack = ItemStack.deserializeBytes(bytes);
                        // Out-of-range slots are dropped. Only IllegalArgumentException from
                        // Base64 decoding or deserialization is caught; any other exception
                        // propagates.
                        if (slot >= 0 && slot < inv.getSize()) {
                            inv.setItem(slot, stack);
                        }
                    } catch (IllegalArgumentException ignore) {
                        // stack corrompu, on ignore silencieusement
                    }
                }
            }
        }
    }

    public static int[] readSize(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray sz = root.getAsJsonArray("size");
        return new int[] {
            sz.get(0).getAsInt(), sz.get(1).getAsInt(), sz.get(2).getAsInt()
        };
    }

    public static int[] readSpawn(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray sp = root.getAsJsonArray("spawn");
        return new int[] {
            sp.get(0).getAsInt(), sp.get(1).getAsInt(), sp.get(2).getAsInt()
        };
    }

    /**
     * Produit un nouveau JSON schematic en agrandissant un existant.
     *
     * <p>Algorithme :</p>
     * <ol>
     *   <li>Décode les blocs existants (palette + RLE) vers un tableau plat.</li>
     *   <li>Alloue un nouveau tableau aux dimensions cibles.</li>
     *   <li>Copie les blocs existants à leurs coordonnées absolues (origin (0,0,0)).</li>
     *   <li>Re-encode en RLE.</li>
     *   <li>Si {@code markCornerMaterial} est non-null, place le matériau aux
     *       8 coins de la nouvelle schematic.</li>
     * </ol>
     *
     * <p>Le spawn et les containers sont préservés tels quels (les absolus
     * sont inchangés car les anciens blocs sont encore aux mêmes positions).
     * Si un nouveau marqueur remplace un coffre existant (cas marginal),
     * c'est de la responsabilité de l'appelant.</p>
     *
     * @param oldJson current schematic JSON
     * @param newX new size X (must be >= old size X)
     * @param newY new size Y (must be >= old size Y)
     * @param newZ new size Z (must be >= old size Z)
     * @param markCornerMaterial material for the 8 corners, or null to skip
     */
    public static String expandSchematic(String oldJson, int newX, int newY, int newZ,
                                         Material markCornerMaterial) {
        JsonObject root = JsonParser.parseString(oldJson).getAsJsonObject();

        JsonArray oldSize = root.getAsJsonArray("size");
        int ox = oldSize.get(0).getAsInt();
        int oy = oldSize.get(1).getAsInt();
        int oz = oldSize.get(2).getAsInt();
        // Shrinking is refused because old cells would fall outside the new array.
        if (newX < ox || newY < oy || newZ < oz) {
            throw new IllegalArgumentException(
                    "Les nouvelles dimensions doivent etre >= aux anciennes.");
        }

        JsonArray paletteArr = root.getAsJsonArray("palette");
        List<String> palette = new ArrayList<>(paletteArr.size());
        for (JsonElement e : paletteArr) palette.add(e.getAsString());
        // Missing air is appended at the end so existing run indices stay valid. New cells are
        // filled with that air index.
        if (palette.isEmpty() || !palette.get(0).equals(AIR)) {
            // ajouter air en fin de palette si absent (ne change pas les indices existants)
            int airIdx = palette.indexOf(AIR);
            if (airIdx < 0) {
                palette.add(AIR);
            }
        }
        int airIdx = palette.indexOf(AIR);
        if (airIdx < 0) airIdx = palette.size() - 1;

        // Décoder les blocs existants
        int[] oldFlat = decodeBlocks(root.getAsJsonArray("blocks"), ox * oy * oz);

        // Préparer le nouveau tableau de blocs (rempli d'air)
        int totalNew = newX * newY * newZ;
        int[] newFlat = new int[totalNew];
        for (int i = 0; i < totalNew; i++) newFlat[i] = airIdx;

        // Copier les anciens blocs aux mêmes coordonnées absolues
        for (int y = 0; y < oy; y++) {
            for (int z = 0; z < oz; z++) {
                for (int x = 0; x < ox; x++) {
                    // The same cell has different strides in the two sizes. Going from 3x2x4 to
                    // 5x2x6, cell (2,1,1) has old index 1*12+1*3+2=17 and new index 1*30+1*5+2=37.
                    int oldIdx = y * (oz * ox) + z * ox + x;
                    int newIdx = y * (newZ * newX) + z * newX + x;
                    newFlat[newIdx] = oldFlat[oldIdx];
                }
            }
        }

        // Marqueurs de coins
        if (markCornerMaterial != null) {
            // This uses the material's default state. An existing palette entry is reused only on
            // an exact string match.
            String state = markCornerMaterial.createBlockData().getAsString();
            int markIdx = palette.indexOf(state);
            if (markIdx < 0) {
                palette.add(state);
                markIdx = palette.size() - 1;
            }
            // The corners sit at 0 and size-1 on each axis. Corner (0,0,0) always overwrites an
            // old block. When a dimension is 1, corners coincide.
            int[][] corners = new int[][] {
                { 0,        0,        0        },
                { newX - 1, 0,        0        },
                { 0,        0,        newZ - 1 },
                { newX - 1, 0,        newZ - 1 },
                { 0,        newY - 1, 0        },
                { newX - 1, newY - 1, 0        },
                { 0,        newY - 1, newZ - 1 },
                { newX - 1, newY - 1, newZ - 1 }
            };
            for (int[] c : corners) {
                int idx = c[1] * (newZ * newX) + c[2] * newX + c[0];
                newFlat[idx] = markIdx;
            }
        }

        // Re-encoder en RLE
        List<int[]> runs = new ArrayList<>();
        int currentIdx = -1;
        int run = 0;
        // The flat array is re-encoded from scratch, so runs can merge across the old/new
        // boundary.
        for (int v : newFlat) {
            if (v == currentIdx) {
                run++;
            } else {
                if (currentIdx != -1) runs.add(new int[]{ currentIdx, run });
                currentIdx = v;
                run = 1;
            }
        }
        if (run > 0) runs.add(new int[]{ currentIdx, run });

        // Construire le JSON de sortie
        JsonObject out = new JsonObject();

        JsonArray sizeArr = new JsonArray();
        sizeArr.add(newX); sizeArr.add(newY); sizeArr.add(newZ);
        out.add("size", sizeArr);

        // Spawn and containers are copied unchanged. Their offsets stay valid because old cells
        // keep the same coordinates.
        out.add("spawn", root.getAsJsonArray("spawn"));

        JsonArray pal = new JsonArray();
        for (String p : palette) pal.add(p);
        out.add("palette", pal);

        JsonArray blocks = new JsonArray();
        for (int[] r : runs) {
            JsonArray ja = new JsonArray();
            ja.add(r[0]); ja.add(r[1]);
            blocks.add(ja);
        }
        out.add("blocks", blocks);

        if (root.has("containers")) {
            out.add("containers", root.get("containers"));
        }

        return GSON.toJson(out);
    }

    private static int[] decodeBlocks(JsonArray blocksArr, int total) {
        int[] out = new int[total];
        int cursor = 0;
        for (JsonElement el : blocksArr) {
            JsonArray pair = el.getAsJsonArray();
            int idx = pair.get(0).getAsInt();
            int len = pair.get(1).getAsInt();
            for (int j = 0; j < len && cursor < total; j++, cursor++) {
                out[cursor] = idx;
            }
        }
        return out;
    }

    /** Remplit la région par de l'air (effacement avant paste). */
    public static void clearRegion(World world, int originX, int originY, int originZ,
                                   int sizeX, int sizeY, int sizeZ) {
        BlockData air = Bukkit.createBlockData(Material.AIR);
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    Block b = world.getBlockAt(originX + x, originY + y, originZ + z);
                    // Only blocks whose type is not Material.AIR are rewritten. Other air variants
                    // count as non-air here and get replaced.
                    if (b.getType() != Material.AIR) b.setBlockData(air, false);
                }
            }
        }
    }

    /**
     * Returns true at the first block whose type is not Material.AIR. Other air variants count as
     * occupied. Blocks inside {@code own}, the ship's current place on a jump, are skipped; null
     * skips none.
     */
    public static boolean hasCollision(World world, int originX, int originY, int originZ,
                                       int sizeX, int sizeY, int sizeZ, LoadedSpaceship own) {
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    Block b = world.getBlockAt(originX + x, originY + y, originZ + z);
                    if (b.getType() != Material.AIR && (own == null || !own.contains(b.getLocation()))) return true;
                }
            }
        }
        return false;
    }

    public static String buildDefaultSchematic(int sizeX, int sizeY, int sizeZ,
                                               Material platform, Material edge, Material glass) {
        String platformState = platform.createBlockData().getAsString();
        String edgeState     = edge.createBlockData().getAsString();
        String glassState    = glass.createBlockData().getAsString();

        Map<String, Integer> paletteIndex = new LinkedHashMap<>();
        List<String> palette = new ArrayList<>();
        // Air is pinned to index 0, which the final else branch writes directly.
        paletteIndex.put(AIR, 0); palette.add(AIR);
        // computeIfAbsent gives identical states one shared index, for example when platform and
        // edge use the same material.
        int pIdx = paletteIndex.computeIfAbsent(platformState, s -> { palette.add(s); return palette.size() - 1; });
        int eIdx = paletteIndex.computeIfAbsent(edgeState,     s -> { palette.add(s); return palette.size() - 1; });
        int gIdx = paletteIndex.computeIfAbsent(glassState,    s -> { palette.add(s); return palette.size() - 1; });

        List<int[]> blocks = new ArrayList<>();
        int currentIdx = -1;
        int run = 0;
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    // isEdgeXZ is true only on the four corner columns, while onBorder covers the
                    // whole outer ring.
                    boolean isEdgeXZ = (x == 0 || x == sizeX - 1) && (z == 0 || z == sizeZ - 1);
                    boolean onBorder = x == 0 || x == sizeX - 1 || z == 0 || z == sizeZ - 1;
                    int idx;
                    if (y == 0) {
                        idx = pIdx;
                    } else if (y == 1 && onBorder) {
                        idx = isEdgeXZ ? eIdx : gIdx;
                    } else if (y == sizeY - 1 && isEdgeXZ) {
                        idx = eIdx;
                    } else {
                        idx = 0;
                    }
                    if (idx == currentIdx) {
                        run++;
                    } else {
                        if (currentIdx != -1) blocks.add(new int[]{ currentIdx, run });
                        currentIdx = idx;
                        run = 1;
                    }
                }
            }
        }
        if (run > 0) blocks.add(new int[]{ currentIdx, run });

        JsonObject root = new JsonObject();
        JsonArray sizeArr = new JsonArray();
        sizeArr.add(sizeX); sizeArr.add(sizeY); sizeArr.add(sizeZ);
        root.add("size", sizeArr);

        JsonArray spawnArr = new JsonArray();
        // The spawn is centred horizontally, one block above the floor. For 7x5x9 it is (3,1,4).
        spawnArr.add(sizeX / 2);
        spawnArr.add(1);
        spawnArr.add(sizeZ / 2);
        root.add("spawn", spawnArr);

        JsonArray paletteArr = new JsonArray();
        for (String p : palette) paletteArr.add(p);
        root.add("palette", paletteArr);

        JsonArray blocksArr = new JsonArray();
        for (int[] r : blocks) {
            JsonArray ja = new JsonArray();
            ja.add(r[0]); ja.add(r[1]);
            blocksArr.add(ja);
        }
        root.add("blocks", blocksArr);

        return GSON.toJson(root);
    }
}
