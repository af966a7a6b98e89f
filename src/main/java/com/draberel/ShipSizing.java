package com.draberel;

/**
 * Calcule les dimensions effectives d'un vaisseau selon son niveau d'amélioration.
 *
 * <p>Chaque niveau ajoute alternativement +1 en X puis +1 en Z ; Y gagne +1
 * tous les 4 niveaux.</p>
 *
 * <p>Les bornes sont lues depuis la config.</p>
 */
public final class ShipSizing {

    private ShipSizing() {}

    /**
     * Renvoie {sizeX, sizeY, sizeZ} pour un vaisseau de niveau {@code level}.
     * Le niveau est 1-indexé ; un niveau inférieur à 1 est traité comme 1.
     */
    public static int[] sizeForLevel(ConfigManager cfg, int level) {
        if (level < 1) level = 1;
        int additions = level - 1;
        // X takes the odd additions and Z the even ones. For example, level 4 gives 3 additions:
        // x+2, z+1, y+0.
        int xAdds = (additions + 1) / 2;
        int zAdds = additions / 2;
        int yAdds = additions / 4;

        // The lower bound is the default, so a cap below the default still yields the default.
        int sx = clamp(cfg.defaultSizeX() + xAdds, cfg.defaultSizeX(), cfg.maxSizeX());
        int sy = clamp(cfg.defaultSizeY() + yAdds, cfg.defaultSizeY(), cfg.maxSizeY());
        int sz = clamp(cfg.defaultSizeZ() + zAdds, cfg.defaultSizeZ(), cfg.maxSizeZ());
        return new int[] { sx, sy, sz };
    }

    /**
     * Renvoie le niveau maximum au-delà duquel aucune amélioration ne change
     * la taille (toutes les dimensions ont atteint leur cap config).
     */
    public static int maxUsefulLevel(ConfigManager cfg) {
        // The first level at which all three sizes are capped: X at level 2dx, Z at 2dz+1, Y at
        // 4dy+1. For defaults 5,4,5 and caps 8,5,7: max(6,5,1+4) = 6.
        int xLevels = (cfg.maxSizeX() - cfg.defaultSizeX()) * 2;
        int zLevels = (cfg.maxSizeZ() - cfg.defaultSizeZ()) * 2 + 1;
        int yLevels = (cfg.maxSizeY() - cfg.defaultSizeY()) * 4;
        return Math.max(Math.max(xLevels, zLevels), 1 + yLevels);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
