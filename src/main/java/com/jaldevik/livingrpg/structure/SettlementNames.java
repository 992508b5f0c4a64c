/*
 * Picks a settlement name pair in Spanish and English that suits the biome at a location and is
 * not already in use. generate works out a biome string, from the world's environment or from
 * BiomeStyle when the chunk is loaded. poolFor maps that string to one of the fixed name pools.
 * generate then picks a pool entry whose two forms are both unused, falling back to numeral
 * suffixes and then a random number. Spanish and English names in a pool are matched by array
 * index, so the two arrays of every pool must stay the same length and order.
 */
package com.jaldevik.livingrpg.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Generates settlement names that follow the biome at the settlement's location:
 * a village on a snowy slope is a "Frostholm", one on a beach a "Sandport",
 * one in a desert a "Goldsands" — and each has a Spanish twin.
 *
 * A name is chosen so that neither its Spanish nor its English form is already taken;
 * once the whole pool is taken, numbers are appended.
 */
public final class SettlementNames {

    /** A generated name in both languages plus the biome it was chosen for. */
    public record Generated(String nameEs, String nameEn, String biome) { }

    /**
     * Has no instances; all behaviour is static.
     */
    private SettlementNames() { }

    /**
     * Produce a name for a settlement at {@code at}.
     * Both language forms are checked lower-cased against {@code taken}.
     */
    public static Generated generate(Location at, Set<String> taken) {
        // A null location or an unloaded world leaves the biome as the empty string, and poolFor
        // still returns a pool for that.
        World world = at == null ? null : at.getWorld();
        String biome = "";
        // The Nether environment decides the pool directly, without a biome lookup.
        if (world != null && world.getEnvironment() == World.Environment.NETHER) biome = "nether";
        else if (world != null && world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
            // The biome is read only when the chunk holding the block is loaded; the shift by 4
            // turns block coordinates into chunk coordinates, flooring negatives, so block x -1 is
            // chunk -1. Otherwise the biome stays empty.
            biome = BiomeStyle.biomeName(world, at.getBlockX(), at.getBlockY(), at.getBlockZ());
        }

        Pool pool = poolFor(biome);

        // Base names without a suffix first.
        List<Integer> free = new java.util.ArrayList<>();
        for (int i = 0; i < pool.es.length; i++) {
            // Index i is free only if neither its Spanish nor its English form is in taken. Both
            // forms are lower-cased first, so taken is expected to hold lower-case entries.
            if (!taken.contains(lower(pool.es[i])) && !taken.contains(lower(pool.en[i]))) free.add(i);
        }
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        if (!free.isEmpty()) {
            // Chooses uniformly among the free indices, not among all entries.
            int pick = free.get(rnd.nextInt(free.size()));
            return new Generated(pool.es[pick], pool.en[pick], biome);
        }

        // Every base is taken: try each roman numeral in turn, starting from a random base.
        for (String numeral : NUMERALS) {
            // A new random start is drawn for each numeral, and the loop still visits every base
            // once. With 10 bases and 9 numerals, up to 90 suffixed pairs are tried before the
            // final fallback.
            int start = rnd.nextInt(pool.es.length);
            for (int k = 0; k < pool.es.length; k++) {
                // Wraps around the pool: with start 7 and k 5 this checks index 12 % 10 = 2.
                int i = (start + k) % pool.es.length;
                String es = pool.es[i] + " " + numeral;
                String en = pool.en[i] + " " + numeral;
                if (!taken.contains(lower(es)) && !taken.contains(lower(en))) {
                    return new Generated(es, en, biome);
                }
            }
        }
        // Fall back to a random base with a random number suffix.
        int start = rnd.nextInt(pool.es.length);
        // nextInt(989) gives 0 to 988, so n runs from 11 to 999. This range starts above the
        // values written by the numerals II to X. The resulting pair is not checked against taken.
        int n = 11 + rnd.nextInt(989);
        return new Generated(pool.es[start] + " " + n, pool.en[start] + " " + n, biome);
    }

    private static Pool poolFor(String biome) {
        // Null-safe, case-insensitive matching of the biome name by substring.
        String b = biome == null ? "" : biome.toLowerCase(Locale.ROOT);
        // Order of checks decides overlaps: "cherry_grove" becomes CHERRY before "grove" could
        // mean forest. "snowy_beach" and "frozen_river" become COAST before any snow test.
        if (b.contains("nether") || b.contains("crimson") || b.contains("warped")
                || b.contains("basalt") || b.contains("soul_sand")) return NETHER;
        if (b.contains("cherry")) return CHERRY;
        if (b.contains("beach") || b.contains("ocean") || b.contains("river") || b.contains("shore")) return COAST;
        // "snowy_slopes" and "jagged_peaks" get SNOWY, while "stony_peaks" and "windswept_forest"
        // get MOUNTAIN. The forest case never sees these names.
        if (b.contains("peaks") || b.contains("slopes") || b.contains("windswept") || b.contains("stony")) {
            // Snowy peaks get winter names; the rest get mountain names.
            return (b.contains("snowy") || b.contains("frozen") || b.contains("jagged")) ? SNOWY : MOUNTAIN;
        }
        // Names not matched above fall to BiomeStyle.kindFor. Because this switch expression has
        // no default, every kind must be listed, and a new kind will not compile until it is
        // mapped here.
        return switch (BiomeStyle.kindFor(b)) {
            case SNOWY -> SNOWY;
            case TAIGA -> TAIGA;
            case DESERT -> DESERT;
            case SAVANNA -> SAVANNA;
            case JUNGLE -> JUNGLE;
            case SWAMP, MANGROVE -> SWAMP;
            case NETHER -> NETHER;
            // Only the DEFAULT kind is split by substring, for example "dark_forest" would give
            // FOREST and anything without forest, grove or woods gives PLAINS.
            case DEFAULT -> (b.contains("forest") || b.contains("grove") || b.contains("woods")) ? FOREST : PLAINS;
        };
    }

    /**
     * es and en are parallel arrays; generate indexes both by es.length, so a shorter en array
     * would throw.
     */
    private record Pool(String[] es, String[] en) { }

    private static String lower(String s) {
        // Locale.ROOT keeps case conversion the same on every server locale, avoiding rules such
        // as the Turkish dotted and dotless i.
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Nine suffixes, tried in this order once all plain base names are taken.
     */
    private static final String[] NUMERALS = {"II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    // ---- Pools: Spanish and English names, paired by index ----

    private static final Pool PLAINS = new Pool(
        new String[]{"Villarroble", "Prado Verde", "Campollano", "Valdeflores", "Fuentesol",
                     "Robledal", "Trigal", "Molinoviejo", "Vallehondo", "Hierbabuena"},
        new String[]{"Oakvale", "Greenmeadow", "Fairfield", "Flowerdale", "Sunspring",
                     "Oakhurst", "Wheatfield", "Oldmill", "Deepvale", "Mintbrook"});

    /**
     * Every pool holds ten pairs. Reordering one array without the other would mismatch the two
     * language forms of a name.
     */
    private static final Pool FOREST = new Pool(
        new String[]{"Bosquespeso", "Hojarasca", "Abedular", "Sombrafresca", "Pinarejo",
                     "Castañar", "Musgoverde", "Ramalta", "Avellanar", "Robleda"},
        new String[]{"Thickwood", "Leafholm", "Birchwood", "Shadegrove", "Pinecrest",
                     "Chestnut Hollow", "Mossgreen", "Highbough", "Hazelwood", "Oakshade"});

    private static final Pool TAIGA = new Pool(
        new String[]{"Abetal", "Pinoscuro", "Bosquefrío", "Resinera", "Helechal",
                     "Corzoviejo", "Piñas Altas", "Brumalia", "Crestabeto", "Valdeabetos"},
        new String[]{"Firhold", "Darkpine", "Coldwood", "Resinford", "Fernbrook",
                     "Old Stag", "High Cones", "Mistvale", "Ridgefir", "Sprucedale"});

    private static final Pool SNOWY = new Pool(
        new String[]{"Nevadilla", "Escarcha", "Hielo Blanco", "Ventisca", "Cumbrenieve",
                     "Albanieve", "Puertofrío", "Carámbano", "Valdeinvierno", "Copo Alto"},
        new String[]{"Snowfield", "Frostholm", "Whiteice", "Blizzard Rest", "Snowpeak",
                     "Whitedrift", "Coldharbor", "Icicle Point", "Winterdale", "Highflake"});

    private static final Pool DESERT = new Pool(
        new String[]{"Arenas Doradas", "Dunalta", "Oasis del Sol", "Palmeral", "Torresol",
                     "Pozoclaro", "Arenal", "Espejismo", "Piedrarena", "Solana"},
        new String[]{"Goldsands", "Highdune", "Sun Oasis", "Palmgrove", "Suntower",
                     "Clearwell", "Sandfield", "Mirage", "Sandstone Rest", "Sunreach"});

    private static final Pool SAVANNA = new Pool(
        new String[]{"Acacias", "Tierra Roja", "Sabana Alta", "Hierbaseca", "Llanocobre",
                     "Atardecer", "Barrorrojo", "Cielo Ancho", "Pastizal", "Polvareda"},
        new String[]{"Acacia Rest", "Redearth", "High Savanna", "Drygrass", "Copperplain",
                     "Sundown", "Redclay", "Widesky", "Grassreach", "Dustfield"});

    private static final Pool JUNGLE = new Pool(
        new String[]{"Selvaverde", "Bambuzal", "Cacaotal", "Lianas", "Loro Alto",
                     "Hojancha", "Ríoverde", "Orquídea", "Raíz Honda", "Fronda"},
        new String[]{"Verdant Wilds", "Bamboo Grove", "Cocoa Hollow", "Vinehold", "Parrot Perch",
                     "Broadleaf", "Greenriver", "Orchid Rest", "Deeproot", "Frondhaven"});

    private static final Pool SWAMP = new Pool(
        new String[]{"Ciénega", "Juncal", "Aguasmuertas", "Charcalia", "Musgal",
                     "Nenúfar", "Lodazal", "Niebla Baja", "Sauceda", "Rana Vieja"},
        new String[]{"Bogmire", "Reedholm", "Stillwater", "Puddleby", "Mossbog",
                     "Lilypad", "Mudhollow", "Lowmist", "Willowmere", "Old Frog"});

    private static final Pool COAST = new Pool(
        new String[]{"Puertoarena", "Caracola", "Brisamar", "Rocamar", "Bahía Clara",
                     "Ola Alta", "Gaviota", "Salinas", "Faro Viejo", "Coral"},
        new String[]{"Sandport", "Seashell", "Seabreeze", "Searock", "Clearbay",
                     "Highwave", "Gullhaven", "Saltworks", "Old Lighthouse", "Coralcove"});

    private static final Pool CHERRY = new Pool(
        new String[]{"Flor de Cerezo", "Pétalos", "Rosaleda", "Valle Rosado", "Cerezal",
                     "Brisa Rosa", "Primavera", "Floresta", "Jardín Alto", "Capullo"},
        new String[]{"Cherrybloom", "Petalfall", "Rosewood", "Pinkvale", "Cherry Grove",
                     "Pinkbreeze", "Springhold", "Blossomwood", "Highgarden", "Budhaven"});

    private static final Pool MOUNTAIN = new Pool(
        new String[]{"Peñalta", "Roca Firme", "Cumbrera", "Risco", "Paso Alto",
                     "Piedragris", "Mirador", "Peñascal", "Altomonte", "Cantera"},
        new String[]{"Highcrag", "Firmrock", "Ridgetop", "Cliffside", "Highpass",
                     "Greystone", "Lookout", "Craghold", "Highmount", "Quarrytown"});

    /**
     * Reached both by the Nether environment check in generate and by nether-style biome names in
     * poolFor.
     */
    private static final Pool NETHER = new Pool(
        new String[]{"Brasarroja", "Basalto", "Fortaleza Ceniza", "Lava Negra", "Ascuas",
                     "Cenizal", "Piedranegra", "Fuego Hondo", "Magmar", "Hollín"},
        new String[]{"Redember", "Basalt Hold", "Ashkeep", "Blacklava", "Embers",
                     "Ashfield", "Blackstone", "Deepfire", "Magmara", "Sootholm"});
}
