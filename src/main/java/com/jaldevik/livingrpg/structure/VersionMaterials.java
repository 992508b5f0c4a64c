/*
 * Resolves the few block materials whose name or existence depends on the Minecraft version the
 * server runs. optional looks a name up with Material.matchMaterial and answers null when this
 * version does not know it, or knows it only as an item. CHAIN tries the newer IRON_CHAIN name
 * before the older CHAIN; MUD_BRICKS and WATER_CAULDRON are looked up the same way. Each constant
 * falls back to a block every supported version has, so callers never receive null from them.
 */
package com.jaldevik.livingrpg.structure;

import org.bukkit.Material;

/**
 * Version-tolerant material lookups for the structure builders.
 *
 * <p>The constants are resolved once, when the class loads.</p>
 */
public final class VersionMaterials {

    /** The chain block: IRON_CHAIN since Minecraft 1.21.9, CHAIN before it; iron bars if neither exists. */
    public static final Material CHAIN = firstOf(Material.IRON_BARS, "IRON_CHAIN", "CHAIN");
    /** Mud bricks (1.19+); plain bricks where they do not exist. */
    public static final Material MUD_BRICKS = firstOf(Material.BRICKS, "MUD_BRICKS");
    /** The cauldron block that holds water (1.17+); the empty cauldron where it does not exist. */
    public static final Material WATER_CAULDRON = firstOf(Material.CAULDRON, "WATER_CAULDRON");

    /** Has no instances; all members are static. */
    private VersionMaterials() {
    }

    /**
     * The block material with this name, or {@code null} when the running version has no such
     * block. The name is matched without regard to case, e.g. "bamboo_slab" or "BAMBOO_SLAB".
     */
    public static Material optional(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        Material material = Material.matchMaterial(name);
        // Items such as a sign's item form are not blocks and cannot be placed.
        return material != null && material.isBlock() ? material : null;
    }

    /** The first name that resolves, tried in order, else the fallback. */
    private static Material firstOf(Material fallback, String... names) {
        for (String name : names) {
            Material material = optional(name);
            if (material != null) {
                return material;
            }
        }
        return fallback;
    }
}
