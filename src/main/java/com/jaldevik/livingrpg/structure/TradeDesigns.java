/*
 * Builds each trade's house, and a market plaza, as fixed sequences of block placements through a
 * TradeKit. All coordinates are local, with the front facing negative z and a path running out
 * along x = 0. The index-aware house entry reduces the index modulo 3 and picks either the base
 * design or one of two variants per profession. Most designs first call a shared shell (cottage,
 * tall or longHouse) with a Look palette, then place trade furniture in and around it. Order
 * matters: decorations come after the shell and often reuse its cells, so moving a call before its
 * shell changes which placement is last in those cells. No state is kept between calls; npcLocal
 * gives the standing spot that goes with these layouts.
 */
package com.jaldevik.livingrpg.structure;

import com.jaldevik.livingrpg.npc.NpcProfession;

import org.bukkit.Material;

/**
 * Building designs for the profession houses and the market plaza, placed through a
 * {@link TradeKit} in local coordinates around the origin (0,0).
 *
 * <p>Each profession has a base design and two variants. {@link #house(TradeKit, NpcProfession)}
 * always builds the base design; the index-aware overload picks the base design or one of the
 * {@code *Variant} methods from the house index, so neighbouring houses of the same trade differ.</p>
 */
final class TradeDesigns {
    /**
     * Private constructor, because every member is static.
     */
    private TradeDesigns() {
    }

    /* ------------------------- per-profession look ------------------------- */

    /** Palette + hallmark colour for one trade's house shell. */
    private record Look(Material foundation, Material wall, String frame, String roof,
                        Material floor, String door, String accent, Material window) {
    }

    /** Where the NPC stands (local x,z). */
    static int[] npcLocal(NpcProfession profession) {
        // Adventurers stand at z = -4. Every other profession falls to the default z = -5, on the
        // path one cell past the porch row at z = -4. Each call returns a new array.
        return switch (profession) {
            case ADVENTURER -> new int[]{0, -4};
            default -> new int[]{0, -5};
        };
    }

    /** Index-aware entry point: an index with {@code index mod 3 == 0} keeps the base design,
     *  the others get variant 1 or 2 from the matching {@code *Variant} method. */
    static void house(TradeKit kit, NpcProfession profession, int index) {
        // floorMod keeps the variant in 0..2 even for negative indexes. Index 4 gives 1, index -1
        // gives 2 (plain % would give -1), and index 6 gives 0, which keeps the base design.
        int variant = Math.floorMod(index, 3);
        if (variant == 0) {
            // Variant 0 goes through the two-argument overload, so each base design has only one
            // entry point.
            house(kit, profession);
            return;
        }
        // Each variant method receives 1 or 2. Every one of them builds its two-storey or tall
        // layout for 1 and its other layout for any other value.
        switch (profession) {
            case GUARD -> guardVariant(kit, variant);
            case ADVENTURER -> adventurerVariant(kit, variant);
            case FARMER -> farmerVariant(kit, variant);
            case BLACKSMITH -> blacksmithVariant(kit, variant);
            case MERCHANT -> merchantVariant(kit, variant);
            case FISHERMAN -> fishermanVariant(kit, variant);
            case MINER -> minerVariant(kit, variant);
            case ALCHEMIST -> alchemistVariant(kit, variant);
            case LIBRARIAN -> librarianVariant(kit, variant);
            case HUNTER -> hunterVariant(kit, variant);
            // A profession missing from this switch places nothing for variants 1 and 2.
            default -> { }
        }
    }

    /** Stamps the base interior + exterior furniture for one profession at the origin. */
    static void house(TradeKit kit, NpcProfession profession) {
        // Guard and adventurer are free-standing layouts (the tower and the camp). The other eight
        // call cottage with their own Look, then add furniture.
        switch (profession) {
            case GUARD -> guard(kit);
            case ADVENTURER -> adventurer(kit);
            case FARMER -> farmer(kit);
            case BLACKSMITH -> blacksmith(kit);
            case MERCHANT -> merchant(kit);
            case FISHERMAN -> fisherman(kit);
            case MINER -> miner(kit);
            case ALCHEMIST -> alchemist(kit);
            case LIBRARIAN -> librarian(kit);
            case HUNTER -> hunter(kit);
            // Unlisted professions place no blocks here either.
            default -> { }
        }
    }

    /**
     * A single-storey cottage shell (9 wide x 7 deep) in {@code look}'s materials with the
     * door at local (0, z=-3), a gable roof, a rug, a table with stair seats, porch seats,
     * two flanking bushes and a path out from the door. Optionally adds a bed and a
     * chimney with a smoker.
     */
    private static void cottage(TradeKit kit, Look look, boolean withBed, boolean chimney) {
        // half and depth are half-extents, so the shell spans x -4..4 (9 cells) and z -3..3 (7
        // cells). wallTop, at y 3, is the highest wall layer.
        final int half = 4;
        final int depth = 3;
        final int wallTop = 3;
        // Foundation + floor for the whole footprint.
        for (int x = -half; x <= half; x++) {
            for (int z = -depth; z <= depth; z++) {
                // rim marks the outer ring, which gets foundation at y -1 under the walls. Inner
                // cells get floor material plus an air call over y 0..3, and all of this runs
                // before any wall placement.
                boolean rim = Math.abs(x) == half || Math.abs(z) == depth;
                kit.b(x, -1, z, rim ? look.foundation() : look.floor());
                if (!rim) kit.air(x, 0, z, x, wallTop, z);
            }
        }
        // Walls
        for (int x = -half; x <= half; x++) {
            for (int z = -depth; z <= depth; z++) {
                // Interior cells are skipped, so only the perimeter ring is walled.
                if (Math.abs(x) != half && Math.abs(z) != depth) continue;
                boolean corner = Math.abs(x) == half && Math.abs(z) == depth;
                if (corner) {
                    // Corner posts are vertical frame logs over the full height, y 0..3.
                    for (int y = 0; y <= wallTop; y++) kit.log(x, y, z, look.frame(), "y");
                } else if (!(x == 0 && z == -depth)) { // main door handled below
                    kit.b(x, 0, z, look.foundation());
                    boolean side = Math.abs(z) == depth;
                    // On the front and back walls (|z| = 3) windows sit at x = ±2. On the end
                    // walls (|x| = 4) they fill z -1..1. Either way they occupy y 1..2 above a
                    // foundation course at y 0.
                    boolean window = side ? (Math.abs(x) == 2) : (Math.abs(z) <= 1);
                    for (int y = 1; y <= 2; y++) {
                        if (window) kit.raw(x, y, z, look.window()); else kit.b(x, y, z, look.wall());
                    }
                    // The top course is a frame log laid along its wall: axis x on the front and
                    // back walls, axis z on the end walls.
                    kit.log(x, wallTop, z, look.frame(), side ? "x" : "z");
                }
            }
        }
        // The door cell skipped by the wall loop gets the door at y 0. A wall block at y 2 and a
        // frame log at y 3 then close the wall above it.
        kit.door(0, 0, -depth, look.door(), "north");
        kit.b(0, 2, -depth, look.wall());
        kit.log(0, wallTop, -depth, look.frame(), "x");

        // Two-slope gable roof crowned by a slab ridge line.
        for (int i = 0; i < half; i++) {
            // Each step i moves the stair rows up one and in one. At i = 0 the rows are at y 4
            // over z = ±4, one cell outside the walls, forming the eave. At i = 3 they are at y 7
            // over z = ±1. The x range -5..5 overhangs both end walls by one.
            int y = wallTop + 1 + i;
            int z1 = half - i;
            for (int x = -half - 1; x <= half + 1; x++) {
                kit.stairs(x, y, -z1, look.roof(), "south", false);
                kit.stairs(x, y, z1, look.roof(), "north", false);
            }
        }
        // The ridge slab sits at y = 2 * half = 8 on the centre line z = 0, one layer above the
        // highest stair rows at y 7.
        for (int x = -half - 1; x <= half + 1; x++) kit.slab(x, 2 * half, 0, look.roof(), false); // ridge

        // Wall course under the roof along the long sides.
        for (int x = -half; x <= half; x++) {
            // Fills y 4 on the front and back walls, because the lowest stair rows at that height
            // sit one cell outside them at z = ±4.
            kit.b(x, wallTop + 1, -depth, look.wall());
            kit.b(x, wallTop + 1, depth, look.wall());
        }
        // Upside-down stairs under the eave corners.
        for (int z : new int[]{-half, half}) {
            // These are at x = ±5, z = ±4: the four outer corners of the roof overhang, one layer
            // below the lowest stair rows.
            kit.stairs(-half - 1, wallTop, z, look.roof(), z < 0 ? "south" : "north", true);
            kit.stairs(half + 1, wallTop, z, look.roof(), z < 0 ? "south" : "north", true);
        }
        // Gable end walls closing the triangle above the eaves, a small window in each.
        for (int side : new int[]{-half, half}) {
            for (int y = wallTop + 1; y <= wallTop + 4; y++) {
                // span shrinks by one per layer to follow the slope: y 4 covers z -3..3, y 5
                // covers -2..2, y 6 covers -1..1 and y 7 covers only z 0. The single window lands
                // at y 5, z 0.
                int span = depth - (y - (wallTop + 1));
                for (int z = -span; z <= span; z++) {
                    if (y == wallTop + 2 && z == 0) kit.raw(side, y, z, look.window());
                    else kit.b(side, y, z, look.wall());
                }
            }
        }
        // Ridge beam inside + lanterns.
        for (int x = -(half - 1); x <= half - 1; x++) kit.log(x, wallTop + 1, 0, look.frame(), "x");
        // The first lantern hangs under the ridge beam at (0, 4, 0). The second, at z = -4, hangs
        // outside the front wall under the eave.
        kit.hangingLantern(0, wallTop, 0, false);
        kit.hangingLantern(0, wallTop, -half, false);

        // Welcome rug inside the door.
        kit.raw(-1, 0, -1, carpet(look.accent()));
        // Together with the cells around it, the rug forms a T in the Look's accent colour: three
        // cells along z = -1 and one at the room centre (0, 0).
        kit.raw(0, 0, -1, carpet(look.accent()));
        kit.raw(1, 0, -1, carpet(look.accent()));
        kit.raw(0, 0, 0, carpet(look.accent()));

        // Designs that pass withBed false keep the cell (-3, 0, 1) in the west half of the room
        // free.
        if (withBed) kit.bed(-3, 0, 1, look.accent(), "south");

        // Table with a stair seat on each side.
        kit.b(2, 0, 1, Material.OAK_FENCE);
        kit.stairs(1, 0, 1, "oak", "west", false);
        kit.stairs(3, 0, 1, "oak", "east", false);
        kit.d(2, 1, 1, "oak_pressure_plate");

        // Chimney in the back corner, topped by a campfire, with a smoker at its foot.
        if (chimney) {
            // The column stands at x = half - 1 = 3 on the back wall, which keeps it clear of that
            // wall's window columns at |x| = 2. It climbs to y 8, level with the ridge, and the
            // campfire sits at y 9.
            for (int y = 0; y <= 8; y++) kit.b(half - 1, y, depth, Material.COBBLESTONE);
            kit.campfire(half - 1, 9, depth, false);
            // The smoker stands inside at (3, 0, 2), right in front of the chimney base.
            kit.facing(half - 1, 0, depth - 1, "smoker", "north");
        }

        // Porch seats.
        kit.stairs(-2, 0, -half, "oak", "south", false);
        kit.stairs(2, 0, -half, "oak", "south", false);
        // Flowerbeds flanking the path.
        bush(kit, -half, -half, "oak", Material.POTTED_RED_TULIP);
        bush(kit, half, -half, "oak", Material.POTTED_CORNFLOWER);
        // Path out from the door.
        for (int z = -half; z >= -8; z--) {
            // The path runs five cells from z = -4 to z = -8. The air call clears y 0..1 over each
            // cell, after the porch pieces, none of which stand on x = 0.
            kit.pave(0, z, kit.path());
            kit.air(0, 0, z, 0, 1, z);
        }
    }

    /**
     * Puts a leaf block at ground level y 0 with the given flower material on top at y 1. Callers
     * use it for the flowerbeds flanking doors.
     */
    private static void bush(TradeKit kit, int x, int z, String leafWood, Material flower) {
        kit.leaves(x, 0, z, leafWood);
        kit.raw(x, 1, z, flower);
    }

    private static Material carpet(String color) {
        // Builds a name such as "red_carpet" and resolves it with Material.matchMaterial. A colour
        // that matches no material falls back to white carpet, so callers never receive null.
        Material m = Material.matchMaterial(color + "_carpet");
        return m == null ? Material.WHITE_CARPET : m;
    }

    private static Material wool(String color) {
        // Same lookup as carpet() with a "_wool" suffix; stall() relies on it for colours such as
        // "pink" and "cyan".
        Material m = Material.matchMaterial(color + "_wool");
        return m == null ? Material.WHITE_WOOL : m;
    }

    private static void merchant(TradeKit kit) {
        // Cottage in white terracotta with a red accent. The accent colours the rug and the bed,
        // and the design has both a bed and a chimney.
        cottage(kit, new Look(Material.STONE_BRICKS, Material.WHITE_TERRACOTTA, "dark_oak_log",
                "spruce", Material.SPRUCE_PLANKS, "spruce", "red", Material.GLASS_PANE), true, true);
        // striped market awning
        for (int x = -4; x <= 4; x++) for (int z = -7; z <= -5; z++) {
            // floorMod keeps negative x consistent. x = -4, -2, 0, 2 and 4 get red, the odd
            // columns get white, giving five red stripes over z -7..-5 at y 3.
            kit.raw(x, 3, z, Math.floorMod(x, 2) == 0 ? Material.RED_WOOL : Material.WHITE_WOOL);
        }
        // awning posts + display counters
        for (int x : new int[]{-4, 4}) for (int y = 0; y <= 2; y++) kit.b(x, y, -7, Material.SPRUCE_FENCE);
        // Two display counters on row z = -7: slabs at x -3, -2 and 2, 3, each with goods on top
        // at y 1.
        kit.slab(-3, 0, -7, "spruce", true); kit.slab(-2, 0, -7, "spruce", true);
        kit.raw(-3, 1, -7, Material.MELON); kit.raw(-2, 1, -7, Material.POTTED_AZURE_BLUET);
        kit.slab(2, 0, -7, "spruce", true); kit.slab(3, 0, -7, "spruce", true);
        kit.raw(2, 1, -7, Material.CAKE); kit.raw(3, 1, -7, Material.PUMPKIN);
        // barrels + hay of goods
        kit.b(-3, 0, -6, Material.BARREL); kit.b(3, 0, -6, Material.BARREL);
        kit.raw(-4, 0, -6, Material.HAY_BLOCK); kit.raw(4, 0, -6, Material.HAY_BLOCK);
        // interior: storage barrels, loom + map table
        kit.b(-3, 0, -2, Material.BARREL); kit.b(-3, 1, -2, Material.BARREL);
        kit.raw(3, 0, -2, Material.LOOM); kit.raw(3, 0, 0, Material.CARTOGRAPHY_TABLE);
        // a barrel and a beehive along the back
        kit.b(0, 0, 2, Material.BARREL); kit.raw(-1, 0, 2, Material.BEEHIVE);
        // two crate piles + banners either side of the door
        crates(kit, -6, 5); crates(kit, 5, 5);
        // The crate piles cover x -6..-5 and 5..6 over z 5..6, behind the house. The banners hang
        // on z = -4, one row in front of the front wall, one cell either side of the door column.
        kit.wallBanner(-1, 2, -4, "red", "north"); kit.wallBanner(1, 2, -4, "white", "north");
    }

    private static void farmer(TradeKit kit) {
        // Cottage in oak with a yellow accent, with bed and chimney.
        cottage(kit, new Look(Material.COBBLESTONE, Material.OAK_PLANKS, "oak_log",
                "spruce", Material.OAK_PLANKS, "oak", "yellow", Material.GLASS_PANE), true, true);
        // The composter and the hay at x = -1 stand against the back wall. The chimney's smoker
        // takes (3, 0, 2).
        kit.raw(0, 0, 2, Material.COMPOSTER);
        kit.raw(-1, 0, 2, Material.HAY_BLOCK);
        // two crop fields out front
        field(kit, -7, -2, "wheat[age=7]");
        // field(-7, -2) puts wheat west of the path and field(2, 7) puts carrots east of it. Both
        // fill z -8..-4, and each gets its side border on the column next to the path (x = -1 and
        // x = 1).
        field(kit, 2, 7, "carrots[age=7]");
        // a scarecrow behind the house
        kit.b(-5, 0, 6, Material.OAK_FENCE); kit.raw(-5, 1, 6, Material.HAY_BLOCK);
        // Carved pumpkin head at (-5, 2, 6), on top of the fence post and hay body.
        kit.d(-5, 2, 6, "carved_pumpkin[facing=north]");
        // pumpkin patch
        kit.raw(-2, 0, 6, Material.PUMPKIN); kit.raw(-1, 0, 7, Material.PUMPKIN);
        // The pumpkins and the melon sit behind the back wall (z = 3), in rows z 6..7.
        kit.raw(1, 0, 6, Material.MELON);
        // stacked hay + a composter
        kit.raw(4, 0, 6, Material.HAY_BLOCK); kit.raw(5, 0, 6, Material.HAY_BLOCK);
        // Three hay bales, two on the ground and one stacked at (4, 1, 6), with a composter at (6,
        // 0, 5).
        kit.raw(4, 1, 6, Material.HAY_BLOCK); kit.raw(6, 0, 5, Material.COMPOSTER);
        // a street lantern out front
        lampPost(kit, 6, -3);
    }

    /** Two crop rows around a central water channel, bordered by oak logs. */
    private static void field(TradeKit kit, int fromX, int toX, String crop) {
        // Taking min and max lets callers pass fromX and toX in either order. Each column gets
        // five rows in z: logs at -8 and -4, farmland with crops at -7 and -5, and water at -6.
        for (int x = Math.min(fromX, toX); x <= Math.max(fromX, toX); x++) {
            kit.log(x, -1, -8, "oak_log", "x"); kit.log(x, -1, -4, "oak_log", "x");
            kit.b(x, -1, -7, Material.FARMLAND); kit.d(x, 0, -7, crop);
            // The water channel sits at ground level y -1 between the two farmland rows. The cell
            // above it is cleared so the crops on both sides stay exposed to it.
            kit.raw(x, -1, -6, Material.WATER); kit.air(x, 0, -6, x, 0, -6);
            kit.b(x, -1, -5, Material.FARMLAND); kit.d(x, 0, -5, crop);
        }
        // log border on the side facing the path
        int edge = Math.min(fromX, toX) < 0 ? Math.max(fromX, toX) + 1 : Math.min(fromX, toX) - 1;
        // The border runs the full depth z -8..-4, joining the two log rows that cross the field.
        for (int z = -8; z <= -4; z++) kit.log(edge, -1, z, "oak_log", "z");
    }

    private static void blacksmith(TradeKit kit) {
        // Cottage in stone bricks with a deepslate-tile roof and a black accent, with bed and
        // chimney.
        cottage(kit, new Look(Material.COBBLESTONE, Material.STONE_BRICKS, "dark_oak_log",
                "deepslate_tile", Material.POLISHED_ANDESITE, "dark_oak", "black", Material.GLASS_PANE), true, true);
        // smithing table + grindstone against the back wall
        kit.raw(0, 0, 2, Material.SMITHING_TABLE);
        kit.d(-1, 0, 2, "grindstone[face=floor,facing=north]");
        // open forge shed on the east side: roof slabs + posts
        for (int x = 5; x <= 7; x++) for (int z = -2; z <= 2; z++) {
            kit.b(x, -1, z, Material.COBBLESTONE);
            kit.slab(x, 3, z, "deepslate_tile", false);
        }
        // Posts stand only at the outer corners (7, ±2), which leaves the side facing the house
        // open.
        for (int z : new int[]{-2, 2}) for (int y = 0; y <= 2; y++) kit.b(7, y, z, Material.DARK_OAK_FENCE);
        // The anvil at (5, 0, 0) faces east. The blast furnace and furnace at x = 6 face west,
        // toward the cottage.
        kit.d(5, 0, 0, "anvil[facing=east]");
        kit.facing(6, 0, 1, "blast_furnace", "west");
        kit.facing(6, 0, -1, "furnace", "west");
        // quench tub + fuel + storage + a forge lantern
        kit.d(5, 0, 2, "water_cauldron[level=3]");
        kit.raw(6, 0, 2, Material.COAL_BLOCK);
        kit.b(5, 0, -2, Material.BARREL);
        kit.hangingLantern(6, 2, 0, false);
        // material pile out front on the west side
        kit.raw(-6, 0, -5, Material.IRON_BLOCK); kit.raw(-5, 0, -5, Material.COBBLESTONE);
        kit.raw(-6, 0, -4, Material.IRON_ORE);
        kit.slab(-6, 1, -5, "cobblestone", false);
        // The banner hangs at (0, 2, -4), directly above the door and one row out from the wall.
        kit.wallBanner(0, 2, -4, "black", "north");
    }

    private static void librarian(TradeKit kit) {
        // Passes withBed false and chimney false, which keeps (-3, 0, 1) and (3, 0, 2) free for
        // the shelving below.
        cottage(kit, new Look(Material.STONE_BRICKS, Material.BIRCH_PLANKS, "spruce_log",
                "dark_oak", Material.SPRUCE_PLANKS, "birch", "blue", Material.GLASS_PANE), false, false);
        // shelving lining both side walls (one gap on the east side)
        for (int z = -2; z <= 2; z++) {
            // The west wall x = -3 is shelved two high over z -2..2. This includes the bed cell
            // (-3, 0, 1), which is empty only because withBed is false.
            kit.raw(-3, 0, z, Material.BOOKSHELF); kit.raw(-3, 1, z, Material.BOOKSHELF);
            // z = 1 on the east side is skipped because (3, 0, 1) holds the cottage table's east
            // stair seat. The cell (3, 0, 2), where a chimney's smoker would stand, is shelved.
            if (z != 1) { kit.raw(3, 0, z, Material.BOOKSHELF); kit.raw(3, 1, z, Material.BOOKSHELF); }
        }
        // reading desk facing the door, lit from both sides
        kit.facing(0, 0, 2, "lectern", "north");
        // Both lanterns hang under the ridge beam at y 4, one over each shelf wall.
        kit.hangingLantern(-2, 3, 0, false); kit.hangingLantern(2, 3, 0, false);
        // potted flowers on both sides of the house + stair seats
        for (int x : new int[]{-6, -5, 5, 6}) {
            // Pot rows at x -6, -5, 5 and 6: alliums on z = -2 and oxeye daisies on z = 2, beside
            // both end walls.
            kit.raw(x, 0, -2, Material.POTTED_ALLIUM); kit.raw(x, 0, 2, Material.POTTED_OXEYE_DAISY);
        }
        // One seat at x = ±6, z = 0, between the two pot rows on each side, facing away from the
        // house.
        kit.stairs(-6, 0, 0, "birch", "west", false); kit.stairs(6, 0, 0, "birch", "east", false);
        // paired street lamps
        lampPost(kit, -6, -6); lampPost(kit, 6, -6);
        // Blue banner over the door, one row in front of the wall.
        kit.wallBanner(0, 2, -4, "blue", "north");
    }

    /**
     * A lantern post: a dark-oak fence rising to a bracket arm with a hanging lantern,
     * the arm pointing toward x = 0.
     */
    private static void lampPost(TradeKit kit, int x, int z) {
        // The post takes y 0..3 at (x, z). The arm block goes at y 3, one cell toward x = 0, and
        // the lantern hangs below it at y 2.
        for (int y = 0; y <= 3; y++) kit.b(x, y, z, Material.DARK_OAK_FENCE);
        // bracket arm, lantern hanging beneath
        int arm = x > 0 ? x - 1 : x + 1;
        // Examples: lampPost(6, -3) puts the arm at (5, 3, -3) and the lantern at (5, 2, -3);
        // lampPost(-6, -6) puts the arm at x = -5. A post at x = 0 is not positive, so its arm
        // goes to x = 1.
        kit.b(arm, 3, z, Material.DARK_OAK_FENCE);
        kit.hangingLantern(arm, 2, z, false);
    }

    private static void alchemist(TradeKit kit) {
        // Cottage in mossy cobblestone and dark oak with purple glass panes, with bed and chimney.
        cottage(kit, new Look(Material.MOSSY_COBBLESTONE, Material.DARK_OAK_PLANKS, "dark_oak_log",
                "deepslate_brick", Material.DARK_OAK_PLANKS, "dark_oak", "purple",
                Material.PURPLE_STAINED_GLASS_PANE), true, true);
        // brewing bench against the back wall
        kit.raw(0, 0, 2, Material.BREWING_STAND);
        kit.d(-1, 0, 2, "water_cauldron[level=3]");
        kit.raw(1, 0, 2, Material.BOOKSHELF);
        // Hangs a lantern with the flag set to true at (-2, 3, 0), beside the cottage's centre
        // lantern at (0, 3, 0).
        kit.hangingLantern(-2, 3, 0, true);
        // mushroom patch on podzol beside the west wall
        for (int x = -7; x <= -5; x++) for (int z = -2; z <= 2; z++) {
            // Podzol at y -1 over x -7..-5, z -2..2, beside the west end wall at x = -4.
            kit.raw(x, -1, z, Material.PODZOL);
            // Checkerboard on x + z. (-7, -1) sums to -8, floorMod 0, so it gets a brown mushroom
            // because z ≤ 0. (-6, 1) sums to -5, giving 1, and is skipped. (-7, 1) sums to -6 and
            // gets red because z > 0.
            if (Math.floorMod(x + z, 2) == 0) {
                kit.raw(x, 0, z, z > 0 ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM);
            }
        }
        // outdoor brewing corner beside the east wall
        kit.d(6, 0, -1, "water_cauldron[level=2]");
        kit.d(6, 0, 1, "water_cauldron[level=3]");
        kit.raw(5, 0, 0, Material.BREWING_STAND); kit.raw(6, 0, 0, Material.POTTED_DEAD_BUSH);
        // Same cell (0, 3, -4) as the cottage's front lantern. This call comes later, so it is the
        // last placement there, now with the flag set to true.
        kit.hangingLantern(0, 3, -4, true);
        // Purple banner above the door.
        kit.wallBanner(0, 2, -4, "purple", "north");
    }

    private static void fisherman(TradeKit kit) {
        // Cottage in spruce with a cyan accent, with bed and chimney.
        cottage(kit, new Look(Material.COBBLESTONE, Material.SPRUCE_PLANKS, "stripped_spruce_log",
                "oak", Material.SPRUCE_PLANKS, "spruce", "cyan", Material.GLASS_PANE), true, true);
        // Two barrels against the back wall at x 0 and -1; the smoker keeps (3, 0, 2).
        kit.b(0, 0, 2, Material.BARREL); kit.b(-1, 0, 2, Material.BARREL);
        // pond behind the house, crossed by boardwalks along z = 5 and x = 0
        for (int x = -6; x <= 6; x++) {
            // The pond spans x -6..6 and z 5..7, starting two rows behind the back wall at z = 3.
            for (int z = 5; z <= 7; z++) {
                // Row z = 5 and column x = 0 become plank boardwalks at y -1, forming a T into the
                // pond. Every other cell gets gravel at y -2, water at y -1 and a cleared cell
                // above.
                if (z == 5 || x == 0) kit.b(x, -1, z, Material.SPRUCE_PLANKS);
                else { kit.raw(x, -2, z, Material.GRAVEL); kit.raw(x, -1, z, Material.WATER); kit.air(x, 0, z, x, 0, z); }
            }
        }
        // A fence post with a standing lantern on top at each end of the z = 5 boardwalk.
        for (int x : new int[]{-6, 6}) { kit.b(x, 0, 5, Material.SPRUCE_FENCE); kit.lantern(x, 1, 5); }
        // a barrel + a smoker behind the house
        kit.b(-2, 0, 4, Material.BARREL); kit.raw(2, 0, 4, Material.SMOKER);
        // drying racks of fence posts and open trapdoors
        for (int x : new int[]{-6, 6}) {
            // Racks at x = ±6: a two-high fence at z = -3, and an open trapdoor at y 1 on the next
            // cell, z = -2.
            kit.b(x, 0, -3, Material.SPRUCE_FENCE); kit.b(x, 1, -3, Material.SPRUCE_FENCE);
            kit.trapdoor(x, 1, -2, "spruce", "south", true, true);
        }
        // Cyan banner above the door.
        kit.wallBanner(0, 2, -4, "cyan", "north");
    }

    private static void hunter(TradeKit kit) {
        // Cottage walled in spruce logs, dark-oak roof, brown accent, with bed and chimney.
        cottage(kit, new Look(Material.COBBLESTONE, Material.SPRUCE_LOG, "stripped_spruce_log",
                "dark_oak", Material.SPRUCE_PLANKS, "spruce", "brown", Material.GLASS_PANE), true, true);
        // Fletching table at the back centre.
        kit.raw(0, 0, 2, Material.FLETCHING_TABLE);
        // a small covered rack behind the house
        for (int x : new int[]{-7, -5}) { kit.b(x, 0, 4, Material.SPRUCE_FENCE); kit.b(x, 1, 4, Material.SPRUCE_FENCE); }
        // The carpet at y 2 spans x -7..-5 across the two posts at -7 and -5. The slab call at
        // (-6, 2, 4) comes after this loop, so it is the last placement in that middle cell.
        for (int x = -7; x <= -5; x++) kit.raw(x, 2, 4, Material.BROWN_CARPET);
        kit.slab(-6, 2, 4, "spruce", false);
        // archery targets + hay bales
        kit.raw(5, 0, 6, Material.TARGET); kit.raw(6, 0, 6, Material.HAY_BLOCK);
        // A target stacked on the hay at (6, 1, 6), plus a single hay bale at (-6, 0, 6).
        kit.raw(6, 1, 6, Material.TARGET); kit.raw(-6, 0, 6, Material.HAY_BLOCK);
        // a berry patch + a campfire with a stair seat
        kit.raw(4, 0, 4, Material.SWEET_BERRY_BUSH); kit.raw(5, 0, 4, Material.SWEET_BERRY_BUSH);
        // Campfire out front at (-5, 0, -6), with a stair seat just west of it facing west.
        kit.campfire(-5, 0, -6, false); kit.stairs(-6, 0, -6, "spruce", "west", false);
        // Brown banner above the door.
        kit.wallBanner(0, 2, -4, "brown", "north");
    }

    /** Cottage with a timber mine entrance and rails behind it and ore crates around it. */
    private static void miner(TradeKit kit) {
        // Cottage with andesite walls and a cobblestone roof, floor and foundation, gray accent,
        // with bed and chimney.
        cottage(kit, new Look(Material.COBBLESTONE, Material.ANDESITE, "oak_log",
                "cobblestone", Material.COBBLESTONE, "spruce", "gray", Material.GLASS_PANE), true, true);
        // Stonecutter at the back centre.
        kit.raw(0, 0, 2, Material.STONECUTTER);
        // timber arch behind the house with a rail running through it
        for (int y = 0; y <= 2; y++) { kit.log(-2, y, 6, "oak_log", "y"); kit.log(2, y, 6, "oak_log", "y"); }
        // The lintel logs at y 3 span x -2..2, on top of the vertical posts at (±2, 6).
        for (int x = -2; x <= 2; x++) kit.log(x, 3, 6, "oak_log", "x");
        // The lantern hangs under the lintel, over the rail.
        kit.hangingLantern(0, 2, 6, false);
        // Rails on x = 0 from z = 4, just behind the back wall, to z = 7, passing through the arch
        // at z = 6.
        for (int z = 4; z <= 7; z++) kit.d(0, 0, z, "rail[shape=north_south]");
        // cobblestone closing the end of the tunnel
        kit.raw(-1, 0, 7, Material.COBBLESTONE); kit.raw(1, 0, 7, Material.COBBLESTONE);
        // With the blocks at (±1, 0, 7), this walls the last rail cell (0, 0, 7) on both sides at
        // y 0..1 and covers it at y 1.
        kit.raw(-1, 1, 7, Material.COBBLESTONE); kit.raw(1, 1, 7, Material.COBBLESTONE); kit.raw(0, 1, 7, Material.COBBLESTONE);
        // The barrel goes at (-6, 0, 4), with coal at (-5, 0, 4) and on top at (-6, 1, 4). The
        // crate at x = 6 puts its side ore at x = 5.
        oreCrate(kit, -6, 4, Material.COAL_ORE);
        oreCrate(kit, 6, 4, Material.IRON_ORE);
        // The copper crate sits out front, west of the path, on z = -5.
        oreCrate(kit, -6, -5, Material.COPPER_ORE);
        kit.wallBanner(0, 2, -4, "gray", "north");
    }

    /** A barrel with one ore block beside it (toward x = 0) and one on top. */
    private static void oreCrate(TradeKit kit, int x, int z, Material ore) {
        // The barrel is at ground level y 0.
        kit.b(x, 0, z, Material.BARREL);
        // The side ore goes one cell toward x = 0: x = -6 gives -5 and x = 6 gives 5. x = 0 is not
        // negative, so it goes to -1.
        kit.raw(x + (x < 0 ? 1 : -1), 0, z, ore);
        // The second ore block sits on top of the barrel.
        kit.raw(x, 1, z, ore);
    }

    /**
     * Guard <b>watchtower</b>: a 5x5 stone-brick tower with iron-bar slits at two heights,
     * an inner ladder up to a crenellated top with a lantern and a red banner, a bell post
     * before the door, training dummies, targets and lamp posts outside.
     */
    private static void guard(TradeKit kit) {
        // half = 2 makes a 5 by 5 tower over x, z -2..2. top = 8 is the last wall layer; the deck
        // is at y 9 and the crenels at y 10.
        int half = 2, top = 8;
        for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++) {
            // The 3 by 3 interior gets an air call at every height y 0..8, while the shell ring is
            // built up.
            boolean shell = Math.abs(x) == half || Math.abs(z) == half;
            // Stone-brick floor under all 25 cells at y -1.
            kit.b(x, -1, z, Material.STONE_BRICKS);
            for (int y = 0; y <= top; y++) {
                if (!shell) { kit.air(x, y, z, x, y, z); continue; }
                // slits in the middle of each face at y 4 and 6
                boolean slit = (y == 4 || y == 6) && (x == 0 || z == 0) && !(x == 0 && z == -half && y < 2);
                // Slits are iron bars at y 4 and y 6 in the centre cell of each face: (0, ±2) and
                // (±2, 0). Other shell cells are stone bricks, mossy where (x + y + z) % 5 is 0;
                // for example (2, 3, 0) sums to 5.
                if (slit) kit.raw(x, y, z, Material.IRON_BARS);
                else kit.b(x, y, z, (x + y + z) % 5 == 0 ? Material.MOSSY_STONE_BRICKS : Material.STONE_BRICKS);
            }
            // The deck at y = top + 1 = 9 covers all 25 cells, closing the tower over the
            // interior.
            kit.b(x, top + 1, z, Material.STONE_BRICKS);             // roof deck
            // Crenels at y 10 go on shell cells where x + z is even: (2, 0) gets one, (2, 1) does
            // not. The four corner sums are also even.
            if (shell && (x + z) % 2 == 0) kit.b(x, top + 2, z, Material.STONE_BRICK_WALL); // crenels
        }
        // Wall blocks at all four corners (±2, 10, ±2).
        for (int x : new int[]{-half, half}) for (int z : new int[]{-half, half}) kit.b(x, top + 2, z, Material.STONE_BRICK_WALL);
        // The door goes into the front wall at (0, 0, -2), a cell the shell loop has already
        // built.
        kit.door(0, 0, -half, "spruce", "north");
        // ladder to the roof
        for (int y = 0; y <= top + 1; y++) kit.d(0, y, half - 1, "ladder[facing=north]");
        // The deck cell (0, 9, 1) gets an air call and then the ladder again. This happens after
        // the deck loop, so the ladder is the last placement there.
        kit.air(0, top + 1, half - 1, 0, top + 1, half - 1);
        kit.d(0, top + 1, half - 1, "ladder[facing=north]");
        // The lantern hangs under the deck at the tower's centre.
        kit.hangingLantern(0, top, 0, false);
        // The pole stands at the front-east corner (2, 11, -2), on that corner's crenel at y 10.
        // The banner sits on top at y 12 with rotation 8.
        kit.b(half, top + 3, -half, Material.SPRUCE_FENCE);
        kit.banner(half, top + 4, -half, "red", 8);                  // banner atop
        // bell post in front of the door
        kit.b(0, 0, -4, Material.SPRUCE_FENCE); kit.d(0, 1, -4, "bell[attachment=floor,facing=north]");
        // Clears (0, 0..1, -3), the cell between the door at z = -2 and the bell post at z = -4.
        kit.air(0, 0, -3, 0, 1, -3);
        // The path runs from z = -3 to -8 but skips z = -4, so the bell post cell is neither paved
        // nor cleared.
        for (int z = -3; z >= -8; z--) {
            if (z == -4) continue;                                    // bell post stands here
            kit.pave(0, z, kit.path()); kit.air(0, 0, z, 0, 1, z);
        }
        // training dummies + targets
        dummy(kit, -5, -5); dummy(kit, 5, -5);
        // Targets behind the tower at (±5, 0, 4). Hay at (±6, 0, 0) and a barrel at (5, 0, 0) sit
        // beside the side walls.
        kit.raw(-5, 0, 4, Material.TARGET); kit.raw(5, 0, 4, Material.TARGET);
        kit.raw(-6, 0, 0, Material.HAY_BLOCK); kit.raw(6, 0, 0, Material.HAY_BLOCK);
        kit.b(5, 0, 0, Material.BARREL);
        // lampposts flanking the path
        lampPost(kit, -4, -7); lampPost(kit, 4, -7);
    }

    /** A training dummy: fence post with a hay/pumpkin head. */
    private static void dummy(TradeKit kit, int x, int z) {
        // Fence post at y 0, hay body at y 1, and a pumpkin head at y 2 facing north, the same way
        // as the doors.
        kit.b(x, 0, z, Material.SPRUCE_FENCE);
        kit.raw(x, 1, z, Material.HAY_BLOCK);
        kit.d(x, 2, z, "carved_pumpkin[facing=north]");
    }

    /**
     * Adventurer <b>camp</b>: a green wool tent with a bedroll, a map table and a barrel,
     * a campfire with log seats, a signpost, a lantern on a barrel, a banner and a path.
     */
    private static void adventurer(TradeKit kit) {
        // cleared dirt ground under the camp
        for (int x = -3; x <= 3; x++) for (int z = -1; z <= 4; z++) kit.raw(x, -1, z, Material.COARSE_DIRT);
        // a wool tent with a peaked ridge
        for (int z = 0; z <= 4; z++) {
            // Each slice z = 0..4 is an A-frame: green wool steps in from x = ±3 at y 0 to ±2 at y
            // 1 and ±1 at y 2. Both ends stay open.
            kit.raw(-3, 0, z, Material.GREEN_WOOL); kit.raw(3, 0, z, Material.GREEN_WOOL);
            kit.raw(-2, 1, z, Material.GREEN_WOOL); kit.raw(2, 1, z, Material.GREEN_WOOL);
            kit.raw(-1, 2, z, Material.GREEN_WOOL); kit.raw(1, 2, z, Material.GREEN_WOOL);
            // The air calls after the ridge clear the inside under the steps: x -2..2 at y 0,
            // -1..1 at y 1 and x 0 at y 2.
            kit.raw(0, 3, z, Material.LIME_WOOL);   // ridge
            // keep the tent's interior walkable
            kit.air(-2, 0, z, 2, 0, z); kit.air(-1, 1, z, 1, 1, z); kit.air(0, 2, z, 0, 2, z);
        }
        // A three-high pole at (0, y, 5), one cell behind the last tent slice.
        for (int y = 0; y <= 2; y++) kit.b(0, y, 5, Material.OAK_FENCE); // tent pole at the back
        // The bed lies west of centre at (-1, 0, 3). The map table at (1, 0, 4) and the barrel at
        // (1, 0, 2) line the east side, and the lantern hangs under the ridge at (0, 2, 1).
        kit.bed(-1, 0, 3, "green", "south");
        kit.raw(1, 0, 4, Material.CARTOGRAPHY_TABLE); kit.b(1, 0, 2, Material.BARREL);
        kit.hangingLantern(0, 2, 1, false);
        // campfire with two log seats
        kit.campfire(0, 0, -3, false);
        // Log seats at x = ±2, laid along z, either side of the fire.
        kit.log(-2, 0, -3, "oak_log", "z"); kit.log(2, 0, -3, "oak_log", "z");
        // signpost
        kit.b(-5, 0, -5, Material.OAK_FENCE); kit.b(-5, 1, -5, Material.OAK_FENCE);
        // The sign with rotation 8 sits on top of the two-high fence at (-5, 2, -5).
        kit.d(-5, 2, -5, "oak_sign[rotation=8]");
        // A barrel with a standing lantern on top at (5, 1, -4).
        kit.b(5, 0, -4, Material.BARREL); kit.raw(5, 1, -4, Material.LANTERN);
        // A standing white banner with rotation 8 beside the tent at (-5, 0, 3).
        kit.d(-5, 0, 3, "white_banner[rotation=8]");
        // path out from the camp
        for (int z = -4; z >= -8; z--) {
            if (z == -3) continue;
            // Only paves; unlike the cottage path, nothing above is cleared.
            kit.pave(0, z, kit.path());
        }
    }

    /** A pile of barrels + a hay bale + a lid slab. */
    private static void crates(TradeKit kit, int x, int z) {
        // Covers x..x+1 by z..z+1: barrels at (x, z) and (x+1, z), a third barrel on (x, z), hay
        // at (x, z+1), and the oak slab as a lid on the (x+1, z) barrel.
        kit.b(x, 0, z, Material.BARREL); kit.b(x + 1, 0, z, Material.BARREL);
        kit.b(x, 1, z, Material.BARREL); kit.raw(x, 0, z + 1, Material.HAY_BLOCK);
        kit.slab(x + 1, 1, z, "oak", false); // a lid
    }

    /* ============================================================================
     *  Shells used by the variants: the two-storey "tall" house and the longhouse.
     * ============================================================================ */

    /**
     * A <b>two-storey</b> shell (7 x 7) in {@code look}'s materials: door at local (0, z=-3),
     * an upper floor at y = 4 reached by a ladder, a gable roof sloping east and west, a
     * table downstairs and a bed with storage upstairs. Optionally adds a chimney with a smoker.
     */
    private static void tall(TradeKit kit, Look look, boolean chimney) {
        // half = 3 gives a 7 by 7 footprint. wallTop = 7 tops both storeys, and floor = 4 is the
        // upper floor's layer. That leaves a ground storey at y 0..3 and an upper storey at y
        // 5..7.
        final int half = 3, wallTop = 7, floor = 4;
        // foundation, ground floor and upper floor
        for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++) {
            boolean rim = Math.abs(x) == half || Math.abs(z) == half;
            kit.b(x, -1, z, rim ? look.foundation() : look.floor());
            // Each interior cell gets the ground floor at y -1, air over y 0..3, the upper floor
            // at y 4 and air over y 5..7. Each storey is cleared on its own, around the floor
            // layer.
            if (!rim) { kit.air(x, 0, z, x, floor - 1, z); kit.b(x, floor, z, look.floor()); kit.air(x, floor + 1, z, x, wallTop, z); }
        }
        // walls enclosing both storeys, corner posts and a door gap out front
        for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++) {
            if (Math.abs(x) != half && Math.abs(z) != half) continue;
            boolean side = Math.abs(z) == half;
            boolean corner = Math.abs(x) == half && Math.abs(z) == half;
            // Corner logs run the full y 0..7, and the loop moves on to the next cell.
            if (corner) { for (int y = 0; y <= wallTop; y++) kit.log(x, y, z, look.frame(), "y"); continue; }
            // The front door column (0, -3) is skipped entirely here. After the loop it is filled:
            // the door, walls at y 2 and y 3, then the floor band, upper storey and eave course.
            if (x == 0 && z == -half) continue; // main door (filled below)
            // Ground windows at y 1..2 sit at x = ±2 on the front and back walls and at z = ±1 on
            // the side walls. Upper windows at y 5..6 sit at x = 0 on the back wall and z = 0 on
            // the sides; the front's x = 0 column is the door column skipped above.
            boolean win = side ? Math.abs(x) == 2 : Math.abs(z) == 1;
            boolean upperWin = side ? x == 0 : z == 0;
            kit.b(x, 0, z, look.foundation());
            for (int y = 1; y <= 2; y++) { if (win) kit.raw(x, y, z, look.window()); else kit.b(x, y, z, look.wall()); }
            // y 3 closes the ground storey. A frame band at y 4, level with the upper floor,
            // follows: axis x on the front and back walls, axis z on the side walls.
            kit.b(x, 3, z, look.wall());
            kit.log(x, floor, z, look.frame(), side ? "x" : "z"); // floor band
            for (int y = floor + 1; y <= wallTop - 1; y++) { if (upperWin) kit.raw(x, y, z, look.window()); else kit.b(x, y, z, look.wall()); }
            // The eave course at y 7 carries the roof.
            kit.b(x, wallTop, z, look.wall());           // eave course
        }
        // The door goes at y 0, with wall blocks at y 2 and y 3 above it.
        kit.door(0, 0, -half, look.door(), "north");
        kit.b(0, 2, -half, look.wall());
        kit.b(0, 3, -half, look.wall());
        kit.log(0, floor, -half, look.frame(), "x");
        for (int y = floor + 1; y <= wallTop - 1; y++) kit.raw(0, y, -half, look.window());
        kit.b(0, wallTop, -half, look.wall());

        // gable roof sloping east/west + a slab ridge cap
        for (int i = 0; i <= half; i++) {
            int y = wallTop + 1 + i;
            // x1 runs 4, 3, 2, 1 as i goes 0..3, at y 8..11. The first rows at x = ±4 overhang the
            // side walls by one, and z -4..4 overhangs the front and back.
            int x1 = half + 1 - i;
            for (int z = -half - 1; z <= half + 1; z++) {
                kit.stairs(-x1, y, z, look.roof(), "east", false);
                kit.stairs(x1, y, z, look.roof(), "west", false);
            }
        }
        // The ridge slab sits on x = 0 at y = wallTop + half + 2 = 12, above the top stair rows at
        // y 11.
        for (int z = -half - 1; z <= half + 1; z++) kit.slab(0, wallTop + half + 2, z, look.roof(), false);
        // wall course under the roof along the side walls
        for (int z = -half; z <= half; z++) {
            // Wall course at y 8 on the side walls x = ±3, under the lowest stair rows.
            kit.b(-half, wallTop + 1, z, look.wall()); kit.b(half, wallTop + 1, z, look.wall());
        }
        // gable triangles front and back, a window in each
        for (int side : new int[]{-half, half}) for (int y = wallTop + 1; y <= wallTop + 4; y++) {
            int span = half - (y - (wallTop + 1));
            for (int x = -span; x <= span; x++) { if (y == wallTop + 2 && x == 0) kit.raw(x, y, side, look.window()); else kit.b(x, y, side, look.wall()); }
        }

        // ladder to the upper floor
        for (int y = 0; y <= floor; y++) kit.d(-2, y, 2, "ladder[facing=north]");

        // GROUND FLOOR: table with a stair seat, rug and lantern
        kit.b(2, 0, 0, Material.OAK_FENCE);
        kit.d(2, 1, 0, "oak_pressure_plate");
        kit.stairs(2, 0, -1, "oak", "north", false);
        // Two-cell rug at x -1..0 on z = -1.
        kit.raw(-1, 0, -1, carpet(look.accent()));
        kit.raw(0, 0, -1, carpet(look.accent()));
        // The lantern hangs under the upper floor.
        kit.hangingLantern(0, 3, 0, false);

        // UPPER FLOOR: bed, storage, rug, lantern and a flower pot
        kit.bed(1, floor + 1, 1, look.accent(), "south");
        kit.b(-1, floor + 1, 2, Material.BARREL);
        kit.raw(0, floor + 1, -1, carpet(look.accent()));
        kit.raw(1, floor + 1, -1, carpet(look.accent()));
        kit.lantern(-2, floor + 1, -2);
        kit.raw(2, floor + 1, -2, Material.POTTED_RED_TULIP);

        if (chimney) {
            // The stack stands at x = 2 on the back wall z = 3, running y 0..12 up to ridge
            // height, with a campfire at y 13. It shares that column with the back wall's ground
            // windows at x = 2 and is placed after them.
            for (int y = 0; y <= 12; y++) kit.b(2, y, half, Material.COBBLESTONE);
            kit.campfire(2, 13, half, false);
            // The smoker stands inside at (2, 0, 2).
            kit.facing(2, 0, half - 1, "smoker", "north");
        }
        // a lantern post + a bush by the door, path out from the door
        kit.b(-2, 0, -half - 1, Material.OAK_FENCE); kit.lantern(-2, 1, -half - 1);
        // The bush at (2, -4) stands across the door from the lantern post at (-2, -4).
        bush(kit, 2, -half - 1, "oak", Material.POTTED_POPPY);
        // The path runs from z = -4 to -8, cleared two high.
        for (int z = -half - 1; z >= -8; z--) { kit.pave(0, z, kit.path()); kit.air(0, 0, z, 0, 1, z); }
    }

    /**
     * A single-storey <b>longhouse</b> shell (11 wide x 5 deep) in {@code look}'s materials:
     * door at local (0, z=-2), a covered porch in front, a gable roof, a bed, a table with
     * stair seats, storage and a rug. Optionally adds a chimney with a smoker.
     */
    private static void longHouse(TradeKit kit, Look look, boolean chimney) {
        // half = 5 and depth = 2 give an 11 by 5 hall over x -5..5 and z -2..2, with walls at y
        // 0..3 as in the cottage.
        final int half = 5, depth = 2, wallTop = 3;
        // foundation + floor
        for (int x = -half; x <= half; x++) for (int z = -depth; z <= depth; z++) {
            boolean rim = Math.abs(x) == half || Math.abs(z) == depth;
            kit.b(x, -1, z, rim ? look.foundation() : look.floor());
            if (!rim) kit.air(x, 0, z, x, wallTop, z);
        }
        // walls with corner posts
        for (int x = -half; x <= half; x++) for (int z = -depth; z <= depth; z++) {
            if (Math.abs(x) != half && Math.abs(z) != depth) continue;
            boolean side = Math.abs(z) == depth;
            boolean corner = Math.abs(x) == half && Math.abs(z) == depth;
            // Full-height frame posts at the four corners.
            if (corner) { for (int y = 0; y <= wallTop; y++) kit.log(x, y, z, look.frame(), "y"); continue; }
            // The door cell (0, -2) is skipped here and filled after the loop.
            if (x == 0 && z == -depth) continue; // door gap
            // Windows at y 1..2 sit at x = ±3 on the front and back walls and in the single centre
            // cell z = 0 of each end wall.
            boolean win = side ? Math.abs(x) == 3 : z == 0;
            kit.b(x, 0, z, look.foundation());
            for (int y = 1; y <= 2; y++) { if (win) kit.raw(x, y, z, look.window()); else kit.b(x, y, z, look.wall()); }
            kit.log(x, wallTop, z, look.frame(), side ? "x" : "z");
        }
        // The door goes at (0, 0, -2), with a wall at y 2 and a frame log at y 3 above it.
        kit.door(0, 0, -depth, look.door(), "north");
        kit.b(0, 2, -depth, look.wall());
        kit.log(0, wallTop, -depth, look.frame(), "x");

        // gable roof + a slab ridge
        for (int i = 0; i <= depth; i++) {
            int y = wallTop + 1 + i;
            // z1 runs 3, 2, 1 at y 4..6. The first rows at z = ±3 overhang the walls at z = ±2,
            // and x -6..6 overhangs both ends.
            int z1 = depth + 1 - i;
            for (int x = -half - 1; x <= half + 1; x++) {
                kit.stairs(x, y, -z1, look.roof(), "south", false);
                kit.stairs(x, y, z1, look.roof(), "north", false);
            }
        }
        // The ridge slab sits at y = wallTop + depth + 2 = 7.
        for (int x = -half - 1; x <= half + 1; x++) kit.slab(x, wallTop + depth + 2, 0, look.roof(), false);
        // wall course under the roof along the long walls
        for (int x = -half; x <= half; x++) {
            // Wall course at y 4 on both long walls, under the lowest stair rows.
            kit.b(x, wallTop + 1, -depth, look.wall()); kit.b(x, wallTop + 1, depth, look.wall());
        }
        // gable end triangles + a window each end
        for (int side : new int[]{-half, half}) for (int y = wallTop + 1; y <= wallTop + 3; y++) {
            int span = depth - (y - (wallTop + 1));
            for (int z = -span; z <= span; z++) { if (y == wallTop + 2 && z == 0) kit.raw(side, y, z, look.window()); else kit.b(side, y, z, look.wall()); }
        }

        // covered porch in front: floor, slab roof, fence posts, stair seats and lanterns
        for (int x = -half; x <= half; x++) for (int z = -depth - 2; z <= -depth - 1; z++) {
            // The porch covers x -5..5 over z -4..-3, the two rows in front of the wall at z = -2.
            // It has floor at y -1 and slabs at y 3, level with the wall-top logs.
            kit.b(x, -1, z, look.floor()); kit.slab(x, wallTop, z, look.roof(), true);
        }
        // Posts along the porch's front edge z = -4 at x -5, -2, 2 and 5. The gap x -1..1 in front
        // of the door stays open.
        for (int x : new int[]{-half, -2, 2, half}) { for (int y = 0; y <= 2; y++) kit.b(x, y, -4, Material.OAK_FENCE); }
        // Seats at (±3, 0, -3) face south, and lanterns hang at (±3, 2, -4) under the porch slabs.
        kit.stairs(-3, 0, -3, "oak", "south", false); kit.stairs(3, 0, -3, "oak", "south", false);
        kit.hangingLantern(-3, 2, -4, false); kit.hangingLantern(3, 2, -4, false);
        // ridge beam inside
        for (int x = -(half - 1); x <= half - 1; x++) { kit.log(x, wallTop + 1, 0, look.frame(), "x"); }
        // Both lanterns hang under the ridge beam at y 4: one at the centre, one at x = -3.
        kit.hangingLantern(0, wallTop, 0, false); kit.hangingLantern(-3, wallTop, 0, false);

        // interior: bed, table with stair seats, a barrel and a rug
        kit.bed(-4, 0, 0, look.accent(), "south");
        kit.b(3, 0, 0, Material.OAK_FENCE); kit.d(3, 1, 0, "oak_pressure_plate");
        kit.stairs(2, 0, 0, "oak", "west", false); kit.stairs(4, 0, 0, "oak", "east", false);
        kit.b(-2, 0, 1, Material.BARREL);
        kit.raw(-1, 0, -1, carpet(look.accent()));
        kit.raw(0, 0, -1, carpet(look.accent()));
        kit.raw(1, 0, -1, carpet(look.accent()));
        if (chimney) {
            // The stack stands at x = 4 on the back wall z = 2, clear of the window columns at x =
            // ±3. It runs y 0..8, past the ridge at y 7, with a campfire at y 9 and a smoker
            // inside at (4, 0, 1).
            for (int y = 0; y <= 8; y++) kit.b(4, y, depth, Material.COBBLESTONE);
            kit.campfire(4, 9, depth, false);
            kit.facing(4, 0, depth - 1, "smoker", "north");
        }
        // The path starts at z = -3, inside the porch, runs to -8 and is cleared two high. It is
        // placed after the porch floor.
        for (int z = -3; z >= -8; z--) { kit.pave(0, z, kit.path()); kit.air(0, 0, z, 0, 1, z); }
    }

    /* ------------------------ outdoor helpers for variants ------------------------ */

    /** Stamps two crop rows along z with a water channel between them and log curbs at both ends. */
    private static void sideField(TradeKit kit, int cx, String crop) {
        // crop row at cx, water channel one row inboard, second crop row beyond it
        int step = cx > 0 ? -1 : 1;
        // step points toward x = 0. cx = 7 gives step -1, with rows at x 7 (crop), 6 (water) and 5
        // (crop); cx = -7 gives -7, -6 and -5. cx = 0 takes step +1.
        int inner = cx + step;
        // All three rows run along z -3..3.
        for (int z = -3; z <= 3; z++) {
            kit.b(cx, -1, z, Material.FARMLAND); kit.d(cx, 0, z, crop);
            // Water at y -1 with the cell above cleared, level with the farmland on both sides.
            kit.raw(inner, -1, z, Material.WATER); kit.air(inner, 0, z, inner, 0, z);
            kit.b(inner + step, -1, z, Material.FARMLAND);
            kit.d(inner + step, 0, z, crop);
        }
        // log curbs at both ends
        for (int x = Math.min(cx, inner + step); x <= Math.max(cx, inner + step); x++) {
            // Curbs at z = ±4 across the three columns. min and max are needed because the rows
            // extend from cx in either direction.
            kit.log(x, -1, -4, "oak_log", "x"); kit.log(x, -1, 4, "oak_log", "x");
        }
    }

    /** A fenced yard of coarse dirt with a gate in the middle of the minZ side. */
    private static void pen(TradeKit kit, int minX, int maxX, int minZ, int maxZ, String fenceWood) {
        // Coarse dirt covers the whole rectangle, rim included.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            boolean rim = x == minX || x == maxX || z == minZ || z == maxZ;
            kit.raw(x, -1, z, Material.COARSE_DIRT);
            // The fence material is looked up from the wood name: "oak" resolves "oak_fence".
            if (rim) kit.b(x, 0, z, Material.matchMaterial(fenceWood + "_fence"));
        }
        // The gate is placed after the rim loop, in the middle of the minZ side. Integer division
        // truncates toward zero, so pen(-6, 6, 4, 7) puts it at (0, 0, 4), and an x range of -5..6
        // also gives 0.
        kit.d((minX + maxX) / 2, 0, minZ, fenceWood + "_fence_gate[facing=north]");
    }

    /** Two beehives with potted flowers in front. */
    private static void beehives(TradeKit kit, int x, int z) {
        // The hives at (x, z) and (x + 1, z) face north. The pots stand one cell north of them, at
        // z - 1.
        kit.facing(x, 0, z, "beehive", "north"); kit.facing(x + 1, 0, z, "beehive", "north");
        kit.raw(x, 0, z - 1, Material.POTTED_DANDELION); kit.raw(x + 1, 0, z - 1, Material.POTTED_CORNFLOWER);
    }

    /* -------------------- per-profession "variant" layouts -------------------- */

    private static void farmerVariant(TradeKit kit, int v) {
        // 1 builds the two-storey farmhouse; any other value builds the longhouse farm.
        if (v == 1) {
            // two-storey farmhouse
            tall(kit, new Look(Material.COBBLESTONE, Material.BIRCH_PLANKS, "spruce_log", "dark_oak",
                    Material.SPRUCE_PLANKS, "spruce", "orange", Material.GLASS_PANE), true);
            // The composter and hay stand on the back row z = 2 at x 0 and 1; the chimney's smoker
            // takes (2, 0, 2).
            kit.raw(0, 0, 2, Material.COMPOSTER); kit.raw(1, 0, 2, Material.HAY_BLOCK);
            // wheat east, potatoes west, beehives behind
            sideField(kit, 7, "wheat[age=7]"); sideField(kit, -7, "potatoes[age=7]");
            // The side fields cover x 5..7 and -7..-5, outside the house's roof overhang at x =
            // ±4. The hives at (-2..-1, 6), with pots on z = 5, stand behind the back wall at z =
            // 3.
            beehives(kit, -2, 6);
            // a scarecrow + pumpkins out front, hay bales behind
            dummyScarecrow(kit, 3, -6);
            // The scarecrow at (3, -6), with arms at x 2 and 4, is on the east side of the path;
            // the pumpkins are on the west.
            kit.raw(-3, 0, -6, Material.PUMPKIN); kit.raw(-4, 0, -7, Material.PUMPKIN);
            kit.raw(4, 0, 6, Material.HAY_BLOCK); kit.raw(5, 0, 6, Material.HAY_BLOCK);
        } else {
            // longhouse farm: a fenced pen with hay and a water trough behind, garden fields in front
            longHouse(kit, new Look(Material.STONE_BRICKS, Material.OAK_PLANKS, "dark_oak_log", "spruce",
                    Material.OAK_PLANKS, "oak", "lime", Material.GLASS_PANE), true);
            // The longhouse's back wall is at z = 2, so z = 1 is the inside back row.
            kit.raw(0, 0, 1, Material.COMPOSTER);
            // The pen covers x -6..6 and z 4..7 behind the hall, with its gate at (0, 0, 4) facing
            // north toward the house.
            pen(kit, -6, 6, 4, 7, "oak");
            // Hay at (-4, 0, 6) and (0, 0, 6) and a full cauldron at (4, 0, 6), all inside the
            // pen.
            kit.raw(-4, 0, 6, Material.HAY_BLOCK); kit.d(4, 0, 6, "water_cauldron[level=3]");
            kit.raw(0, 0, 6, Material.HAY_BLOCK);
            // two short two-row garden fields either side of the path
            for (int x : new int[]{-6, -5, -4, -3, 3, 4, 5, 6}) {
                // For x -6..-3 and 3..6, row z = -6 is farmland with a crop. Row z = -7 is the
                // same except at the outer x = ±6, where it becomes water with the cell above
                // cleared. Beetroots go west (x < 0), carrots east.
                kit.b(x, -1, -6, Material.FARMLAND); kit.d(x, 0, -6, x < 0 ? "beetroots[age=3]" : "carrots[age=7]");
                kit.raw(x, -1, -7, x == -6 || x == 6 ? Material.WATER : Material.FARMLAND);
                if (x != -6 && x != 6) kit.d(x, 0, -7, x < 0 ? "beetroots[age=3]" : "carrots[age=7]"); else kit.air(x, 0, -7, x, 0, -7);
            }
            // End logs at x = ±7 over z -8..-5.
            for (int x : new int[]{-7, 7}) for (int z = -8; z <= -5; z++) kit.log(x, -1, z, "oak_log", "z");
            // Side logs along z = -8 and z = -5 wherever |x| ≥ 3.
            for (int x = -6; x <= 6; x++) if (Math.abs(x) >= 3) { kit.log(x, -1, -8, "oak_log", "x"); kit.log(x, -1, -5, "oak_log", "x"); }
            // Inner end logs at x = ±2. With the ends at ±7 and the sides at -8 and -5, each field
            // is fully ringed, and the three cells x -1..1 between them stay unframed.
            for (int z = -8; z <= -5; z++) { kit.log(-2, -1, z, "oak_log", "z"); kit.log(2, -1, z, "oak_log", "z"); }
        }
    }

    /** A hay scarecrow: fence post, hay body, fence arms and a pumpkin head. */
    private static void dummyScarecrow(TradeKit kit, int x, int z) {
        // Fence post, hay body at y 1, a pumpkin head at y 2 facing north, and fence arms either
        // side of the body at y 1.
        kit.b(x, 0, z, Material.OAK_FENCE); kit.raw(x, 1, z, Material.HAY_BLOCK);
        kit.d(x, 2, z, "carved_pumpkin[facing=north]"); kit.b(x - 1, 1, z, Material.OAK_FENCE); kit.b(x + 1, 1, z, Material.OAK_FENCE);
    }

    private static void merchantVariant(TradeKit kit, int v) {
        // 1 builds the two-storey shop; any other value builds the longhouse trading post.
        if (v == 1) {
            // two-storey merchant house with a map table
            tall(kit, new Look(Material.STONE_BRICKS, Material.YELLOW_TERRACOTTA, "dark_oak_log", "dark_oak",
                    Material.DARK_OAK_PLANKS, "dark_oak", "yellow", Material.GLASS_PANE), true);
            // Map table and barrel on the back row. The smoker from the chimney takes (2, 0, 2).
            kit.raw(0, 0, 2, Material.CARTOGRAPHY_TABLE); kit.b(1, 0, 2, Material.BARREL);
            // striped awning stall out front
            for (int x = 2; x <= 5; x++) for (int z = -7; z <= -5; z++)
                kit.raw(x, 3, z, Math.floorMod(x + z, 2) == 0 ? Material.YELLOW_WOOL : Material.WHITE_WOOL);
            // The awning wool at y 3 over x 2..5, z -7..-5 alternates on floorMod(x + z, 2): (3,
            // -7) is yellow, (2, -7) is white. The posts stand at x 2 and 5 on both the front row
            // z = -7 and the back row z = -5.
            for (int x : new int[]{2, 5}) for (int y = 0; y <= 2; y++) { kit.b(x, y, -7, Material.DARK_OAK_FENCE); kit.b(x, y, -5, Material.DARK_OAK_FENCE); }
            // Counter slabs at x 3..4 on z = -7 carry a cake and a pot. A barrel and hay fill the
            // back row z = -5.
            kit.slab(3, 0, -7, "dark_oak", true); kit.slab(4, 0, -7, "dark_oak", true);
            kit.raw(3, 1, -7, Material.CAKE); kit.raw(4, 1, -7, Material.POTTED_AZURE_BLUET);
            kit.b(3, 0, -5, Material.BARREL); kit.raw(4, 0, -5, Material.HAY_BLOCK);
            // crates(-6, -6) covers x -6..-5, z -6..-5 out front, and crates(5, 5) goes behind the
            // house. The banner hangs at (-1, 2, -4), one row before the front wall at z = -3,
            // west of the door.
            crates(kit, -6, -6); crates(kit, 5, 5); kit.wallBanner(-1, 2, -4, "yellow", "north");
        } else {
            // trading post: loom + crates of wares
            longHouse(kit, new Look(Material.COBBLESTONE, Material.WHITE_TERRACOTTA, "spruce_log", "spruce",
                    Material.SPRUCE_PLANKS, "spruce", "blue", Material.GLASS_PANE), true);
            // Loom and barrel on the inside back row z = 1.
            kit.raw(0, 0, 1, Material.LOOM); kit.b(1, 0, 1, Material.BARREL);
            // open display shelves of goods under the porch
            for (int x : new int[]{-4, -3}) kit.slab(x, 0, -4, "spruce", true);
            for (int x : new int[]{3, 4}) kit.slab(x, 0, -4, "spruce", true);
            // Goods stand on the slabs at y 1.
            kit.raw(-4, 1, -4, Material.MELON); kit.raw(-3, 1, -4, Material.POTTED_ORANGE_TULIP);
            kit.raw(3, 1, -4, Material.PUMPKIN); kit.raw(4, 1, -4, Material.CAKE);
            // a goods pile out front
            kit.raw(-5, 0, -7, Material.BARREL); kit.raw(-4, 0, -7, Material.HAY_BLOCK); kit.raw(-3, 0, -7, Material.BARREL);
            // A second hay bale on the middle of the pile at (-4, 1, -7).
            kit.raw(-4, 1, -7, Material.HAY_BLOCK);
            // a stack of wool
            kit.raw(5, 0, -7, Material.BLUE_WOOL); kit.raw(5, 1, -7, Material.WHITE_WOOL);
            // crates(-6, 5) covers x -6..-5 and crates(4, 5) covers x 4..5, both on z 5..6 behind
            // the hall.
            crates(kit, -6, 5); crates(kit, 4, 5);
            // The banner is on z = -3, one row before the longhouse front wall at z = -2, under
            // the porch and west of the door.
            kit.wallBanner(-1, 2, -3, "blue", "north");
        }
    }

    private static void blacksmithVariant(TradeKit kit, int v) {
        // 1 builds the two-storey smithy; any other value builds the longhouse smithy.
        if (v == 1) {
            // two-storey smithy with an open forge bay out front
            tall(kit, new Look(Material.COBBLESTONE, Material.BRICKS, "dark_oak_log", "deepslate_tile",
                    Material.POLISHED_ANDESITE, "dark_oak", "red", Material.GLASS_PANE), true);
            // Smithing table at the back centre; the chimney's smoker is at (2, 0, 2).
            kit.raw(0, 0, 2, Material.SMITHING_TABLE);
            // forge bay to the front-left: cobblestone floor, slab roof, fence posts
            for (int x = -7; x <= -4; x++) for (int z = -7; z <= -5; z++) { kit.b(x, -1, z, Material.COBBLESTONE); kit.slab(x, 3, z, "deepslate_tile", false); }
            // Three-high posts at the bay's corners: x -7 and -4 on both z = -7 and z = -5.
            for (int x : new int[]{-7, -4}) for (int y = 0; y <= 2; y++) { kit.b(x, y, -7, Material.DARK_OAK_FENCE); kit.b(x, y, -5, Material.DARK_OAK_FENCE); }
            // The anvil faces east in the bay's middle row. The blast furnace at (-6, 0, -6) faces
            // north, and the full cauldron sits in front of it at (-6, 0, -7).
            kit.d(-5, 0, -6, "anvil[facing=east]");
            kit.facing(-6, 0, -6, "blast_furnace", "north");
            kit.d(-6, 0, -7, "water_cauldron[level=3]");
            // The lantern hangs under the bay's slabs.
            kit.hangingLantern(-5, 2, -6, false);
            // iron + coal pile behind on the right
            kit.raw(5, 0, 5, Material.IRON_BLOCK); kit.raw(6, 0, 5, Material.COAL_BLOCK); kit.raw(5, 1, 5, Material.IRON_ORE);
            // The banner hangs west of the door, one row out from the front wall.
            kit.wallBanner(-1, 2, -4, "red", "north");
        } else {
            // longhouse smithy: anvil, grindstone and furnaces under the porch, a stone yard behind
            longHouse(kit, new Look(Material.COBBLESTONE, Material.STONE_BRICKS, "spruce_log", "deepslate_tile",
                    Material.POLISHED_ANDESITE, "spruce", "black", Material.GLASS_PANE), true);
            // Smithing table on the inside back row.
            kit.raw(0, 0, 1, Material.SMITHING_TABLE);
            // Porch front row z = -4: the anvil and grindstone fill the west gap x -4..-3, and the
            // blast furnace and furnace fill the east gap x 3..4, both facing north out of the
            // porch.
            kit.d(-4, 0, -4, "anvil[facing=east]");
            kit.d(-3, 0, -4, "grindstone[face=floor,facing=north]");
            kit.facing(3, 0, -4, "blast_furnace", "north"); kit.facing(4, 0, -4, "furnace", "north");
            // The quench cauldron and the fuel and iron blocks stand two rows further out, at z =
            // -6.
            kit.d(-4, 0, -6, "water_cauldron[level=3]");
            kit.raw(4, 0, -6, Material.COAL_BLOCK); kit.raw(5, 0, -6, Material.IRON_BLOCK);
            // cobblestone and ore blocks behind the hall
            for (int x = -6; x <= 6; x += 3) kit.raw(x, 0, 6, Material.COBBLESTONE);
            kit.raw(-6, 1, 6, Material.IRON_ORE); kit.raw(0, 1, 6, Material.COPPER_ORE);
            // Banner under the porch, west of the door.
            kit.wallBanner(-1, 2, -3, "black", "north");
        }
    }

    private static void librarianVariant(TradeKit kit, int v) {
        // No chimney, so (2, 0, 2) gets no smoker.
        if (v == 1) {
            // two-storey library
            tall(kit, new Look(Material.STONE_BRICKS, Material.WHITE_TERRACOTTA, "dark_oak_log", "dark_oak",
                    Material.DARK_OAK_PLANKS, "dark_oak", "light_blue", Material.GLASS_PANE), false);
            // shelf wall + lectern downstairs, a shelf row upstairs
            for (int z = -2; z <= 1; z++) { kit.raw(2, 0, z, Material.BOOKSHELF); kit.raw(2, 1, z, Material.BOOKSHELF); }
            // The shelf loop just above runs after tall(). Its cells at x = 2, z -2..1, y 0..1 are
            // therefore placed after the table (2, 0, 0), its plate (2, 1, 0) and its seat (2, 0,
            // -1). The lectern at the back centre faces the door.
            kit.facing(0, 0, 2, "lectern", "north");
            // Upstairs shelf row at y 5 (floor + 1) on x -1..1 along z = -2, one row in front of
            // the upper rug on z = -1.
            for (int x = -1; x <= 1; x++) kit.raw(x, 5, -2, Material.BOOKSHELF);
            // potted flower garden on the west side, stair seats + a cauldron on the east
            for (int x = -7; x <= -5; x++) for (int z = -2; z <= 2; z++) kit.raw(x, 0, z, Math.floorMod(x + z, 2) == 0 ? Material.POTTED_ALLIUM : Material.POTTED_LILY_OF_THE_VALLEY);
            // The west garden over x -7..-5, z -2..2 alternates on floorMod(x + z, 2): (-6, 0)
            // gets allium, (-7, 0) lily of the valley. On the east side, seats at (6, 0, ±1) face
            // east with a full cauldron between them.
            kit.stairs(6, 0, -1, "dark_oak", "east", false); kit.stairs(6, 0, 1, "dark_oak", "east", false);
            kit.d(6, 0, 0, "water_cauldron[level=3]");
            // lampPost(5, -6) puts its arm at (4, 3, -6). The banner hangs west of the door.
            lampPost(kit, 5, -6); kit.wallBanner(-1, 2, -4, "light_blue", "north");
        } else {
            // longhouse library: a row of shelves with two lecterns
            longHouse(kit, new Look(Material.COBBLESTONE, Material.SPRUCE_PLANKS, "birch_log", "spruce",
                    Material.BIRCH_PLANKS, "birch", "cyan", Material.GLASS_PANE), false);
            // Shelves two high along the inside back row z = 1 at x -3, -1, 1, 2, 3 and 4. x 0 and
            // -2 take lecterns, and x -4 stays open.
            for (int x = -4; x <= 4; x++) if (x != 0 && x != -2 && x != -4) { kit.raw(x, 0, 1, Material.BOOKSHELF); kit.raw(x, 1, 1, Material.BOOKSHELF); }
            // The lectern at (-2, 0, 1) comes after longHouse's barrel in that cell, so it is the
            // last placement there. The standing lantern sits at (-4, 1, -4) on the porch's front
            // row.
            kit.facing(0, 0, 1, "lectern", "north"); kit.facing(-2, 0, 1, "lectern", "north"); kit.raw(-4, 1, -4, Material.LANTERN);
            // a row of potted flowers behind the hall
            for (int x = -6; x <= 6; x += 2) kit.raw(x, 0, 6, x % 4 == 0 ? Material.POTTED_OXEYE_DAISY : Material.POTTED_WHITE_TULIP);
            // Lamp posts either side of the path, and the banner under the porch.
            lampPost(kit, -6, -6); lampPost(kit, 6, -6); kit.wallBanner(-1, 2, -3, "cyan", "north");
        }
    }

    private static void alchemistVariant(TradeKit kit, int v) {
        // 1 builds the two-storey house with herb beds; any other value builds the longhouse with
        // a greenhouse.
        if (v == 1) {
            // two-storey alchemist house with herb beds on both sides
            tall(kit, new Look(Material.MOSSY_COBBLESTONE, Material.DEEPSLATE_BRICKS, "dark_oak_log",
                    "dark_oak", Material.DARK_OAK_PLANKS, "dark_oak", "magenta", Material.MAGENTA_STAINED_GLASS_PANE), true);
            // Brewing stand and full cauldron on the back row. The chimney's smoker takes (2, 0,
            // 2).
            kit.raw(0, 0, 2, Material.BREWING_STAND); kit.d(1, 0, 2, "water_cauldron[level=3]");
            // Hangs a lantern with the flag set to true at (-1, 3, 1), under the upper floor.
            kit.hangingLantern(-1, 3, 1, true);
            // nether-wart bed east, mushroom bed west
            for (int x = 5; x <= 7; x++) for (int z = -3; z <= 3; z++) {
                // Soul sand at y -1 over x 5..7, z -3..3, east of the side wall.
                kit.raw(x, -1, z, Material.SOUL_SAND);
                // Wart where floorMod(x + z, 2) is 0: (5, -3) sums to 2 and gets wart, (5, -2)
                // does not.
                if (Math.floorMod(x + z, 2) == 0) kit.d(x, 0, z, "nether_wart[age=3]");
            }
            for (int x = -7; x <= -5; x++) for (int z = -3; z <= 3; z++) {
                // Podzol at y -1 over x -7..-5, z -3..3.
                kit.raw(x, -1, z, Material.PODZOL);
                // Mushrooms use the opposite parity, floorMod 1. (-7, 0) sums to -7, giving 1, and
                // gets brown because z ≤ 0. (-6, 1) sums to -5 and gets red.
                if (Math.floorMod(x + z, 2) == 1) kit.raw(x, 0, z, z > 0 ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM);
            }
            // A level 2 cauldron west of the path and a crimson fungus pot east of it, on z = -6.
            kit.d(-3, 0, -6, "water_cauldron[level=2]"); kit.raw(3, 0, -6, Material.POTTED_CRIMSON_FUNGUS);
            kit.wallBanner(-1, 2, -4, "magenta", "north");
        } else {
            // longhouse with a glass mushroom greenhouse behind it
            longHouse(kit, new Look(Material.MOSSY_STONE_BRICKS, Material.DARK_OAK_PLANKS, "stripped_dark_oak_log",
                    "deepslate_brick", Material.DARK_OAK_PLANKS, "dark_oak", "purple", Material.PURPLE_STAINED_GLASS_PANE), true);
            // Brewing stand, bookshelf and full cauldron along the inside back row z = 1.
            kit.raw(0, 0, 1, Material.BREWING_STAND); kit.raw(-1, 0, 1, Material.BOOKSHELF); kit.d(1, 0, 1, "water_cauldron[level=3]");
            // glass walls on the outer edges, glass roof over everything
            for (int x = -5; x <= 5; x++) for (int z = 4; z <= 7; z++) {
                // frame covers the west edge (x = -5), the east edge (x = 5) and the back edge (z
                // = 7), which get glass two high at y 0..1. Row z = 4, next to the hall, gets no
                // glass wall.
                boolean frame = Math.abs(x) == 5 || z == 7;
                if (frame) { kit.raw(x, 0, z, Material.GLASS); kit.raw(x, 1, z, Material.GLASS); }
                // Every cell in x -5..5, z 4..7 gets glass at y 2, forming a flat roof. Inside the
                // frame, only rows z 5 and 6 get podzol, and even x columns grow red mushrooms on
                // z = 5 and brown on z = 6.
                kit.raw(x, 2, z, Material.GLASS);
                // podzol bed inside with mushrooms on every other column
                if (!frame && z >= 5) { kit.raw(x, -1, z, Material.PODZOL); if (Math.floorMod(x, 2) == 0) kit.raw(x, 0, z, z == 5 ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM); }
            }
            // The lantern (flag true) hangs at (0, 1, 6), above the brown mushroom at (0, 0, 6).
            kit.hangingLantern(0, 1, 6, true);
            // A full cauldron west of the path and a warped fungus pot east of it, on z = -6.
            kit.d(-5, 0, -6, "water_cauldron[level=3]"); kit.raw(5, 0, -6, Material.POTTED_WARPED_FUNGUS);
            // Banner under the porch, west of the door.
            kit.wallBanner(-1, 2, -3, "purple", "north");
        }
    }

    private static void fishermanVariant(TradeKit kit, int v) {
        // 1 builds the two-storey house with a side pool; any other value builds the longhouse
        // with a dock.
        if (v == 1) {
            // two-storey fisher house with a pool on the east side
            tall(kit, new Look(Material.COBBLESTONE, Material.SPRUCE_PLANKS, "stripped_spruce_log", "spruce",
                    Material.SPRUCE_PLANKS, "spruce", "light_blue", Material.GLASS_PANE), true);
            // Barrel at the back centre; the chimney's smoker is at (2, 0, 2).
            kit.b(0, 0, 2, Material.BARREL);
            // pool crossed by a plank walk at z = 1
            for (int x = 5; x <= 7; x++) for (int z = -3; z <= 5; z++) {
                // The pool covers x 5..7, z -3..5, east of the side wall at x = 3. Row z = 1 is a
                // plank walk at y -1; every other cell gets gravel at y -2, water at y -1 and a
                // cleared cell above.
                if (z == 1) kit.b(x, -1, z, Material.SPRUCE_PLANKS); else { kit.raw(x, -2, z, Material.GRAVEL); kit.raw(x, -1, z, Material.WATER); kit.air(x, 0, z, x, 0, z); }
            }
            // A fence and a standing lantern at the walk's outer end (7, 1).
            kit.b(7, 0, 1, Material.SPRUCE_FENCE); kit.lantern(7, 1, 1);
            // a barrel, a smoker and a drying rack on the west side
            kit.raw(-5, 0, 2, Material.BARREL); kit.facing(-5, 0, 0, "smoker", "east");
            // The smoker placed just before this faces east, toward the house. The rack at x = -6
            // is an open trapdoor at (-6, 1, -2) beside a two-high fence at z = -3.
            kit.trapdoor(-6, 1, -2, "spruce", "south", true, true); kit.b(-6, 0, -3, Material.SPRUCE_FENCE); kit.b(-6, 1, -3, Material.SPRUCE_FENCE);
            // Banner west of the door, one row out from the front wall.
            kit.wallBanner(-1, 2, -4, "light_blue", "north");
        } else {
            // longhouse with a sandy-bottomed pool and a plank dock behind it
            longHouse(kit, new Look(Material.COBBLESTONE, Material.STRIPPED_SPRUCE_LOG, "spruce_log", "oak",
                    Material.SPRUCE_PLANKS, "spruce", "cyan", Material.GLASS_PANE), true);
            // Barrel on the inside back row.
            kit.b(0, 0, 1, Material.BARREL);
            // The pool covers x -6..6, z 4..7, behind the back wall at z = 2. Row z = 4 is a plank
            // dock at y -1; the other rows get sand at y -2, water at y -1 and a cleared cell
            // above.
            for (int x = -6; x <= 6; x++) for (int z = 4; z <= 7; z++) {
                if (z == 4) kit.b(x, -1, z, Material.SPRUCE_PLANKS); else { kit.raw(x, -2, z, Material.SAND); kit.raw(x, -1, z, Material.WATER); kit.air(x, 0, z, x, 0, z); }
            }
            // Three fence posts with standing lanterns along the dock, at x -6, 0 and 6.
            for (int x : new int[]{-6, 0, 6}) { kit.b(x, 0, 4, Material.SPRUCE_FENCE); kit.lantern(x, 1, 4); }
            // Two barrels west of the path and a potted fern east of it, on z = -6.
            kit.raw(-2, 0, -6, Material.BARREL); kit.raw(-3, 0, -6, Material.BARREL); kit.raw(3, 0, -6, Material.POTTED_FERN);
            // Banner under the porch, west of the door.
            kit.wallBanner(-1, 2, -3, "cyan", "north");
        }
    }

    private static void hunterVariant(TradeKit kit, int v) {
        // 1 builds the two-storey lodge; any other value builds the longhouse lodge.
        if (v == 1) {
            // two-storey hunting lodge: fletching bench + archery targets
            tall(kit, new Look(Material.COBBLESTONE, Material.SPRUCE_LOG, "dark_oak_log", "spruce",
                    Material.SPRUCE_PLANKS, "spruce", "green", Material.GLASS_PANE), true);
            // Fletching table at the back centre.
            kit.raw(0, 0, 2, Material.FLETCHING_TABLE);
            // targets along the east side, a hay butt with a target on the west
            for (int z = -2; z <= 2; z += 2) { kit.raw(6, 0, z, Material.TARGET); }
            // The loop above sets targets at x = 6 for z -2, 0 and 2. On the west side, a target
            // sits on top of the hay at (-6, 1, 0).
            kit.raw(-6, 0, 0, Material.HAY_BLOCK); kit.raw(-6, 1, 0, Material.TARGET);
            // a small covered rack behind
            for (int x = -6; x <= -4; x++) kit.b(x, 0, 5, Material.SPRUCE_FENCE);
            // The rack is on z = 5. Fences cover y 0 across x -6..-4, and the second fence layer
            // stands only at the ends x = -6 and x = -4.
            kit.b(-6, 1, 5, Material.SPRUCE_FENCE); kit.b(-4, 1, 5, Material.SPRUCE_FENCE);
            // The carpet at y 2 spans all three rack columns.
            for (int x = -6; x <= -4; x++) kit.raw(x, 2, 5, Material.BROWN_CARPET);
            // Campfire at (4, 0, -6) with a log seat east of it, laid along z.
            kit.campfire(4, 0, -6, false); kit.log(5, 0, -6, "spruce_log", "z");
            kit.wallBanner(-1, 2, -4, "green", "north");
        } else {
            // longhouse lodge: targets on posts behind, berries and a campfire out front
            longHouse(kit, new Look(Material.COBBLESTONE, Material.DARK_OAK_LOG, "spruce_log", "dark_oak",
                    Material.SPRUCE_PLANKS, "dark_oak", "brown", Material.GLASS_PANE), true);
            // Fletching table on the inside back row.
            kit.raw(0, 0, 1, Material.FLETCHING_TABLE);
            // x steps by 4 from -6, placing posts with targets at x -6, -2, 2 and 6 along z = 7.
            for (int x = -6; x <= 6; x += 4) { kit.b(x, 0, 7, Material.SPRUCE_FENCE); kit.raw(x, 1, 7, Material.TARGET); }
            // Hay bales at (±6, 0, 5) behind the hall.
            kit.raw(-6, 0, 5, Material.HAY_BLOCK); kit.raw(6, 0, 5, Material.HAY_BLOCK);
            // Two berry bushes west of the path on z = -6.
            kit.raw(-4, 0, -6, Material.SWEET_BERRY_BUSH); kit.raw(-3, 0, -6, Material.SWEET_BERRY_BUSH);
            // The campfire sits east of the path on the same row z = -6.
            kit.campfire(4, 0, -6, false);
            // Banner under the porch, west of the door.
            kit.wallBanner(-1, 2, -3, "brown", "north");
        }
    }

    private static void minerVariant(TradeKit kit, int v) {
        // 1 builds the two-storey house with a rail spur; any other value builds the longhouse
        // with a shaft head.
        if (v == 1) {
            // two-storey miner house with a rail spur and a timber tunnel mouth on the east side
            tall(kit, new Look(Material.COBBLESTONE, Material.STONE_BRICKS, "spruce_log", "cobblestone",
                    Material.COBBLESTONE, "spruce", "gray", Material.GLASS_PANE), true);
            // Stonecutter at the back centre.
            kit.raw(0, 0, 2, Material.STONECUTTER);
            // The rail spur runs along x = 6 from z = -3 to z = 3, east of the house.
            for (int z = -3; z <= 3; z++) kit.d(6, 0, z, "rail[shape=north_south]");
            // timber arch blocked by cobblestone behind
            for (int y = 0; y <= 2; y++) { kit.log(5, y, 4, "spruce_log", "y"); kit.log(7, y, 4, "spruce_log", "y"); }
            // The lintel at y 3 spans x 5..7 over the posts at (5, 4) and (7, 4). The spur's last
            // rail at (6, 0, 3) sits just in front of the arch.
            for (int x = 5; x <= 7; x++) kit.log(x, 3, 4, "spruce_log", "x");
            // Cobblestone at (6, 0..1, 5) closes the arch from behind.
            kit.raw(6, 0, 5, Material.COBBLESTONE); kit.raw(6, 1, 5, Material.COBBLESTONE);
            // The lantern hangs under the lintel.
            kit.hangingLantern(6, 2, 4, false);
            // The iron crate's barrel goes at (-6, 0, -5), with iron at (-5, 0, -5) and on top.
            // The gold crate at (-6, 4) puts its side ore at (-5, 0, 4).
            oreCrate(kit, -6, -5, Material.IRON_ORE); oreCrate(kit, -6, 4, Material.GOLD_ORE);
            // Banner west of the door.
            kit.wallBanner(-1, 2, -4, "gray", "north");
        } else {
            // longhouse with a walled shaft head behind it
            longHouse(kit, new Look(Material.COBBLESTONE, Material.ANDESITE, "oak_log", "stone_brick",
                    Material.COBBLESTONE, "oak", "light_gray", Material.GLASS_PANE), true);
            // Stonecutter on the inside back row.
            kit.raw(0, 0, 1, Material.STONECUTTER);
            // cobblestone wall ring around the shaft
            for (int x = -1; x <= 1; x++) for (int z = 5; z <= 7; z++) {
                // The walls ring (0, 6) over x -1..1, z 5..7; the centre cell itself is skipped.
                if (x == 0 && z == 6) continue; // the shaft itself
                // The walls stand at ground level y 0.
                kit.b(x, 0, z, Material.COBBLESTONE_WALL);
            }
            // A cobblestone floor at (0, -1, 6) under the open shaft cell.
            kit.raw(0, -1, 6, Material.COBBLESTONE);
            // Vertical logs at (±1, 1, 6) stand on the ring walls either side of the shaft.
            kit.log(-1, 1, 6, "oak_log", "y"); kit.log(1, 1, 6, "oak_log", "y");
            // The beam at y 2 spans x -1..1 over the posts.
            kit.log(-1, 2, 6, "oak_log", "x"); kit.log(0, 2, 6, "oak_log", "x"); kit.log(1, 2, 6, "oak_log", "x");
            // The lantern hangs under the beam, inside the ring.
            kit.hangingLantern(0, 1, 6, false);
            // Side ores toward x = 0: coal at (-5, 0, 5), iron at (5, 0, 5) and copper at (5, 0,
            // -6).
            oreCrate(kit, -6, 5, Material.COAL_ORE); oreCrate(kit, 6, 5, Material.IRON_ORE); oreCrate(kit, 6, -6, Material.COPPER_ORE);
            // Banner under the porch, west of the door.
            kit.wallBanner(-1, 2, -3, "light_gray", "north");
        }
    }

    /**
     * Guard variants: variant 1 is a stone two-storey guardhouse with iron-bar windows inside
     * a ring of spruce posts; variant 2 is a longhouse with a ladder-reached lookout platform
     * behind it. Both get a bell post, training dummies and targets.
     */
    private static void guardVariant(TradeKit kit, int v) {
        if (v == 1) {
            // The Look uses stone bricks for foundation, walls and floor, iron bars as the window
            // material, a stone-brick roof, and no chimney.
            tall(kit, new Look(Material.STONE_BRICKS, Material.STONE_BRICKS, "dark_oak_log", "stone_brick",
                    Material.STONE_BRICKS, "spruce", "red", Material.IRON_BARS), false);
            // Smithing table and grindstone on the back row.
            kit.raw(0, 0, 2, Material.SMITHING_TABLE); kit.raw(1, 0, 2, Material.GRINDSTONE);
            // ring of spruce posts at distance 7, open where |x| <= 1, taller on alternate posts
            for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
                // shed is true on the perimeter of the 15 by 15 square x, z -7..7.
                boolean shed = Math.abs(x) == 7 || Math.abs(z) == 7;
                // |x| > 1 leaves the three cells x -1..1 open on the front and back sides; the
                // side rows at x = ±7 are posts along their whole length. A post gets a second log
                // where (x + z) % 2 is 0. That also holds for negative even sums, so (7, -7) is
                // tall, while (7, -6) and (-7, -6) (sum -13, remainder -1) are not.
                if (shed && Math.abs(x) > 1) { kit.log(x, 0, z, "spruce_log", "y"); if ((x + z) % 2 == 0) kit.log(x, 1, z, "spruce_log", "y"); }
            }
            // A fence and a floor bell at (-2, 0..1, -6), west of the path.
            kit.b(-2, 0, -6, Material.SPRUCE_FENCE); kit.d(-2, 1, -6, "bell[attachment=floor,facing=north]");
            // Dummies at opposite corners (5, -5) and (-5, 5), and a target at (5, 0, 5).
            dummy(kit, 5, -5); dummy(kit, -5, 5); kit.raw(5, 0, 5, Material.TARGET);
            // A standing red banner with rotation 8 at (2, 0, -6), across the path from the bell.
            kit.banner(2, 0, -6, "red", 8);
        } else {
            // Longhouse with cobblestone walls, a red accent and no chimney.
            longHouse(kit, new Look(Material.STONE_BRICKS, Material.COBBLESTONE, "spruce_log", "stone_brick",
                    Material.SPRUCE_PLANKS, "spruce", "red", Material.GLASS_PANE), false);
            // Smithing table on the inside back row.
            kit.raw(0, 0, 1, Material.SMITHING_TABLE);
            // lookout platform on four posts behind the house
            for (int y = 0; y <= 5; y++) { for (int[] o : new int[][]{{4, 5}, {6, 5}, {4, 7}, {6, 7}}) kit.log(o[0], y, o[1], "spruce_log", "y"); }
            // The logs at the four corners of x 4..6, z 5..7 rise over y 0..5. The slab deck at y
            // 6 then covers all nine cells.
            for (int x = 4; x <= 6; x++) for (int z = 5; z <= 7; z++) kit.slab(x, 6, z, "spruce", false);
            // ladder up through the platform
            for (int y = 0; y <= 6; y++) kit.d(5, y, 6, "ladder[facing=north]");
            // The ladder climbs (5, y, 6), the deck's centre, from y 0 to 6. The air call and the
            // second ladder at (5, 6, 6) come after the slab loop, so the ladder is the last
            // placement in the deck layer.
            kit.air(5, 6, 6, 5, 6, 6); kit.d(5, 6, 6, "ladder[facing=north]");
            // railing, banner and lantern on top
            for (int x = 4; x <= 6; x++) { kit.b(x, 7, 5, Material.SPRUCE_FENCE); kit.b(x, 7, 7, Material.SPRUCE_FENCE); }
            // Railing at y 7: full rows along z 5 and z 7, plus the two side centres (4, 7, 6) and
            // (6, 7, 6), around the ladder top.
            kit.b(4, 7, 6, Material.SPRUCE_FENCE); kit.b(6, 7, 6, Material.SPRUCE_FENCE);
            // The banner (rotation 0) sits at y 8 on top of the railing post at (6, 7, 7). A
            // standing lantern occupies (5, 7, 6), directly above the ladder.
            kit.banner(6, 8, 7, "red", 0); kit.d(5, 7, 6, "lantern[hanging=false]");
            // A fence and a floor bell at (-4, 0..1, -6), west of the path.
            kit.b(-4, 0, -6, Material.SPRUCE_FENCE); kit.d(-4, 1, -6, "bell[attachment=floor,facing=north]");
            // One dummy east of the path at (4, -6), and two targets behind the hall on the west.
            dummy(kit, 4, -6); kit.raw(-6, 0, 6, Material.TARGET); kit.raw(-4, 0, 6, Material.TARGET);
        }
    }

    private static void adventurerVariant(TradeKit kit, int v) {
        // 1 builds the two-storey waystation; any other value builds the camp with a raised
        // platform.
        if (v == 1) {
            // two-storey waystation: map table, a signpost and a campfire out front
            tall(kit, new Look(Material.COBBLESTONE, Material.OAK_PLANKS, "spruce_log", "spruce",
                    Material.OAK_PLANKS, "oak", "green", Material.GLASS_PANE), true);
            // Map table and barrel on the back row; the chimney's smoker takes (2, 0, 2).
            kit.raw(0, 0, 2, Material.CARTOGRAPHY_TABLE); kit.raw(1, 0, 2, Material.BARREL);
            // A two-high fence post at (-5, -5) with the sign on top.
            kit.b(-5, 0, -5, Material.OAK_FENCE); kit.b(-5, 1, -5, Material.OAK_FENCE);
            kit.d(-5, 2, -5, "oak_sign[rotation=8]");
            // Campfire at (5, 0, -6) with a log seat on its north side, laid along x.
            kit.campfire(5, 0, -6, false); kit.log(5, 0, -5, "oak_log", "x");
            // Banner west of the door.
            kit.wallBanner(-1, 2, -4, "green", "north");
        } else {
            // camp: a raised plank platform under a white canopy, two small tents and a campfire
            for (int x = -3; x <= 3; x++) for (int z = 0; z <= 2; z++) kit.b(x, -1, z, Material.COARSE_DIRT);
            // The planks at y 1 cover x -2..2, z 0..2, one layer above ground and over the coarse
            // dirt that spans x -3..3.
            for (int x = -2; x <= 2; x++) for (int z = 0; z <= 2; z++) kit.b(x, 1, z, Material.SPRUCE_PLANKS);
            // For each x, wool goes on z = 0 and z = 2 at y 2..3, with the peak at (x, 4, 1). The
            // middle row z = 1 stays open above the platform, under the peak.
            for (int x = -2; x <= 2; x++) { kit.raw(x, 3, 0, Material.WHITE_WOOL);
                kit.raw(x, 4, 1, Material.WHITE_WOOL); kit.raw(x, 3, 2, Material.WHITE_WOOL);
                kit.raw(x, 2, 0, Material.WHITE_WOOL); kit.raw(x, 2, 2, Material.WHITE_WOOL); }
            // Trapdoors at y 0 on the front edge (z = -1) and the back edge (z = 3) at x = ±2.
            for (int x : new int[]{-2, 2}) { kit.trapdoor(x, 0, -1, "spruce", "north", false, true); kit.trapdoor(x, 0, 3, "spruce", "south", false, true); }
            // stored gear on the platform
            kit.b(-1, 2, 1, Material.BARREL); kit.raw(1, 2, 1, Material.HAY_BLOCK);
            // The barrel and hay stand on the platform's middle row at y 2. smallTent(-6, 4) spans
            // x -7..-5, z 4..6, and smallTent(5, 4) spans x 4..6.
            smallTent(kit, -6, 4, Material.RED_WOOL, "red"); smallTent(kit, 5, 4, Material.BLUE_WOOL, "blue");
            // Campfire at (-4, 0, -3) with log seats on both sides, laid along z.
            kit.campfire(-4, 0, -3, false); kit.log(-5, 0, -3, "oak_log", "z"); kit.log(-3, 0, -3, "oak_log", "z");
            // Map table out front, east of the path.
            kit.raw(4, 0, -6, Material.CARTOGRAPHY_TABLE);
            // A one-high fence with the sign directly on it at y 1.
            kit.b(-5, 0, -6, Material.OAK_FENCE); kit.d(-5, 1, -6, "oak_sign[rotation=8]");
            // The path runs from z = -5 to -8 and is paved only, with nothing above cleared.
            for (int z = -5; z >= -8; z--) kit.pave(0, z, kit.path());
        }
    }

    /** A small wool tent: two side walls, a ridge, a walkable middle and a bed. */
    private static void smallTent(TradeKit kit, int x, int z, Material wool, String color) {
        // canvas walls
        for (int dz = 0; dz <= 2; dz++) {
            // Each slice dz = 0..2 gets walls at x ± 1 on y 0 and the ridge at (x, 1). The two
            // ends stay open.
            kit.raw(x - 1, 0, z + dz, wool); kit.raw(x + 1, 0, z + dz, wool);
            kit.raw(x, 1, z + dz, wool);
            // The centre column is cleared in every slice before the bed goes into the middle
            // slice at (x, 0, z + 1).
            kit.air(x, 0, z + dz, x, 0, z + dz);
        }
        // color names the bed and is separate from the wool Material, so callers pass a matching
        // pair, such as RED_WOOL with "red".
        kit.bed(x, 0, z + 1, color, "south");
    }

    /* ------------------------------------------------------------------------
     *  MARKET PLAZA — a 31x31 open-air square: paved in stone bricks with
     *  polished-andesite lanes through the centre, a central fountain, eight
     *  colour-coded vendor stalls, lantern posts and banners at the gates,
     *  a well, a notice board, planters and four corner trees.
     * ---------------------------------------------------------------------- */

    static void marketPlaza(TradeKit kit) {
        // ground: andesite cross lanes, smooth-stone rings at distance 5 and 12, mixed
        // stone/cracked/mossy bricks elsewhere
        final int R = 15;
        // R = 15 gives a square over x, z -15..15, 31 cells per side.
        for (int x = -R; x <= R; x++) for (int z = -R; z <= R; z++) {
            // d is the Chebyshev distance from the centre, so d == 5 and d == 12 form square
            // rings.
            int d = Math.max(Math.abs(x), Math.abs(z));
            // edge is true in the 4 by 4 blocks where both |x| and |z| are at least 12. Those 64
            // cells are neither paved nor cleared; the corner trees go there.
            boolean edge = Math.abs(x) >= R - 3 && Math.abs(z) >= R - 3;
            if (edge) continue; // corners left unpaved
            Material mat;
            // Lanes are tested first, so any cell with |x| ≤ 1 or |z| ≤ 1 is andesite, and the
            // rings at d 5 and 12 are broken where they cross the three-wide lanes.
            if (Math.abs(x) <= 1 || Math.abs(z) <= 1) mat = Material.POLISHED_ANDESITE;
            else if (d == 5 || d == R - 3) mat = Material.SMOOTH_STONE;
            else {
                // A fixed hash, so a given cell always gets the same brick. h is 0..10: 0 gives
                // mossy cobblestone, 1..2 cracked bricks, 3..10 plain bricks. With |x|, |z| ≤ 15
                // the largest sum is 11,014,305 + 13,693,965 = 24,708,270, well inside int range.
                // For (2, 3): 1,468,574 + 2,738,793 = 4,207,367, floorMod 11 is 10, so stone
                // bricks.
                int h = Math.floorMod(x * 734287 + z * 912931, 11);
                mat = h == 0 ? Material.MOSSY_COBBLESTONE : h <= 2 ? Material.CRACKED_STONE_BRICKS : Material.STONE_BRICKS;
            }
            // Every paved cell gets an air call over y 0..2.
            kit.pave(x, z, mat); kit.air(x, 0, z, x, 2, z);
        }
        // The fountain is placed after the paving, so its basin placements over x, z -3..3 are the
        // later ones in that area.
        fountain(kit);

        // 8 colour-coded vendor stalls
        String[][] stalls = {
                {"red", "fruit"}, {"yellow", "bakery"}, {"blue", "books"}, {"lime", "flowers"},
                {"orange", "smith"}, {"purple", "potions"}, {"cyan", "fish"}, {"pink", "cloth"}};
        // two stalls on each side of the square
        int[][] spots = {{-6, -10}, {6, -10}, {10, -6}, {10, 6}, {6, 10}, {-6, 10}, {-10, 6}, {-10, -6}};
        // stalls[i] pairs with spots[i]: i = 0 puts the red fruit stall at (-6, -10) on the north
        // side, i = 2 the blue books stall at (10, -6) on the east. The loop runs over
        // spots.length, so stalls needs at least as many rows.
        for (int i = 0; i < spots.length; i++) {
            stall(kit, spots[i][0], spots[i][1], stalls[i][0], stalls[i][1]);
        }

        // paired lantern posts flanking each of the four entrances
        for (int[] g : new int[][]{{-3, -14}, {3, -14}, {-3, 14}, {3, 14}, {-14, -3}, {-14, 3}, {14, -3}, {14, 3}}) {
            // Posts at ±3 beside each lane, 14 cells from the centre, one cell clear of the
            // three-wide lane. Fence y 0..3 with a standing lantern at y 4.
            for (int y = 0; y <= 3; y++) kit.b(g[0], y, g[1], Material.DARK_OAK_FENCE);
            kit.lantern(g[0], 4, g[1]);
        }
        // coloured banner poles at the north and south entrances
        flag(kit, -2, -15, "red"); flag(kit, 2, -15, "yellow");
        // Flags stand only at the north and south edges, z = ±15, at x = ±2, just inside the
        // lantern posts at x = ±3.
        flag(kit, -2, 15, "blue"); flag(kit, 2, 15, "lime");

        // stair seats on the ring around the fountain
        for (int x : new int[]{-2, 2}) {
            // For x = ±2 this places eight seats: (±5, 0, ±2) and (±2, 0, ±5). They sit on the d =
            // 5 ring beside the lanes, each facing away from the fountain.
            kit.stairs(-5, 0, x, "spruce", "west", false); kit.stairs(5, 0, x, "spruce", "east", false);
            kit.stairs(x, 0, -5, "spruce", "north", false); kit.stairs(x, 0, 5, "spruce", "south", false);
        }

        // a well + notice board + two planters in the quadrants
        well(kit, 7, 7);
        // The notice board goes in the north-west quadrant and the well in the south-east; the two
        // planters take the remaining quadrants.
        noticeBoard(kit, -7, -7);
        planter(kit, 7, -7, Material.POTTED_POPPY, Material.POTTED_DANDELION);
        planter(kit, -7, 7, Material.POTTED_BLUE_ORCHID, Material.POTTED_ORANGE_TULIP);

        // four trees in the unpaved corners
        for (int[] t : new int[][]{{-14, -14}, {-14, 14}, {14, -14}, {14, 14}}) tree(kit, t[0], t[1]);
    }

    /** Central fountain: a rimmed basin and a raised column topped by a sea lantern. */
    private static void fountain(TradeKit kit) {
        // r = 3 makes the basin 7 by 7 over x, z -3..3.
        final int r = 3;
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            boolean rim = Math.abs(x) == r || Math.abs(z) == r;
            // Two stone-brick layers, at y -1 and y -2, under all 49 cells.
            kit.b(x, -1, z, Material.STONE_BRICKS); kit.b(x, -2, z, Material.STONE_BRICKS);
            // The rim ring is raised at y 0. The centre gets chiseled bricks as the column base,
            // and the remaining 24 inner cells get water at y 0.
            if (rim) kit.b(x, 0, z, Material.STONE_BRICKS);
            else if (x == 0 && z == 0) { kit.b(x, 0, z, Material.CHISELED_STONE_BRICKS); }
            else kit.raw(x, 0, z, Material.WATER);
        }
        // The column stacks chiseled bricks at y 1 and a wall at y 2, topped by the sea lantern at
        // y 3.
        kit.b(0, 1, 0, Material.CHISELED_STONE_BRICKS); kit.b(0, 2, 0, Material.STONE_BRICK_WALL);
        kit.raw(0, 3, 0, Material.SEA_LANTERN);
        // Standing lanterns on the four rim corners at y 1.
        for (int[] c : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) kit.lantern(c[0], 1, c[1]);
        // water around the column + a pair of lily pads
        for (int[] w : new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}}) kit.raw(w[0], 0, w[1], Material.WATER);
        // Lily pads sit one layer above the water at (-2, 1, -2) and (2, 1, 2), on opposite
        // diagonals.
        kit.raw(-2, 1, -2, Material.LILY_PAD); kit.raw(2, 1, 2, Material.LILY_PAD);
    }

    /** A 3x3 market stall whose counter faces the plaza centre. */
    private static void stall(TradeKit kit, int sx, int sz, String color, String goods) {
        // facing direction: the counter sits on the side toward the plaza centre
        int fx = Math.abs(sx) > Math.abs(sz) ? -Integer.signum(sx) : 0;
        // The counter faces along the axis with the larger offset. At (-6, -10), |sx| < |sz|, so
        // fx = 0, fz = 1 and the counter is at (-6, -9). At (10, -6), fx = -1, fz = 0 and the
        // counter is at (9, -6). When |sx| == |sz| the z rule applies. At (0, 0) both are 0, and
        // counter, barrel and side goods all target (sx, sz).
        int fz = fx == 0 ? -Integer.signum(sz) : 0;
        // Resolved through wool(), so an unknown colour gives white.
        Material cloth = wool(color);
        // plank floor + striped wool awning
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int px = sx + dx, pz = sz + dz;
            // The awning at y 3 uses offsets -1, 0, 1 across the stall: for east/west stalls (fx ≠
            // 0) by dz, otherwise by dx. Only offset 0 is even, giving white, colour, white: one
            // coloured stripe down the middle.
            kit.b(px, -1, pz, Material.SPRUCE_PLANKS);
            // stripes run toward the plaza: colour on even rows, white on odd
            kit.raw(px, 3, pz, ((fx != 0 ? Math.floorMod(dz, 2) == 0 : Math.floorMod(dx, 2) == 0)) ? cloth : Material.WHITE_WOOL);
        }
        // Three-high fence posts at the four corners, under the awning at y 3.
        for (int dx : new int[]{-1, 1}) for (int dz : new int[]{-1, 1}) for (int y = 0; y <= 2; y++) kit.b(sx + dx, y, sz + dz, Material.SPRUCE_FENCE);
        // counter on the front with goods on top, a barrel at the back
        int fcx = sx + fx, fcz = sz + fz;
        // The counter sits at the front centre (sx + fx, sz + fz): a slab with goodsTop on it at y
        // 1.
        kit.slab(fcx, 0, fcz, "spruce", true); kit.raw(fcx, 1, fcz, goodsTop(goods));
        // The barrel sits at the back centre, opposite the counter.
        kit.b(sx - fx, 0, sz - fz, Material.BARREL); // back stock
        // goods on both sides
        kit.raw(sx + (fz != 0 ? 1 : 0), 0, sz + (fx != 0 ? 1 : 0), goodsBack(goods));
        // The side goods take the middle cells of the two side edges: (sx ± 1, sz) when the stall
        // faces along z, (sx, sz ± 1) when it faces along x. goodsBack goes on the plus side and
        // goodsBase on the minus side.
        kit.raw(sx - (fz != 0 ? 1 : 0), 0, sz - (fx != 0 ? 1 : 0), goodsBase(goods));
        // The lantern hangs at the stall's centre, under the awning.
        kit.hangingLantern(sx, 2, sz, false);
    }

    /** Goods shown on top of the counter. */
    private static Material goodsTop(String goods) {
        // "cloth", like any other unlisted name, takes the default branch here and in the two
        // mappings below. The pink cloth stall therefore gets a loom, white wool and pink wool.
        return switch (goods) {
            case "fruit" -> Material.MELON;
            case "bakery" -> Material.CAKE;
            case "books" -> Material.LECTERN;
            case "flowers" -> Material.POTTED_RED_TULIP;
            case "smith" -> Material.ANVIL;
            case "potions" -> Material.BREWING_STAND;
            case "fish" -> Material.POTTED_FERN;
            default -> Material.LOOM;
        };
    }

    /**
     * Shown on the stall's plus side; the default branch applies as in goodsTop.
     */
    private static Material goodsBack(String goods) {
        return switch (goods) {
            case "fruit" -> Material.PUMPKIN;
            case "bakery" -> Material.HAY_BLOCK;
            case "books" -> Material.BOOKSHELF;
            case "flowers" -> Material.FLOWERING_AZALEA_LEAVES;
            case "smith" -> Material.IRON_BLOCK;
            case "potions" -> Material.CAULDRON;
            case "fish" -> Material.SMOKER;
            default -> Material.WHITE_WOOL;
        };
    }

    private static Material goodsBase(String goods) {
        return switch (goods) {
            // The fruit and bakery stalls share the composter on the minus side.
            case "fruit", "bakery" -> Material.COMPOSTER;
            case "books" -> Material.CARTOGRAPHY_TABLE;
            case "flowers" -> Material.MOSS_BLOCK;
            case "smith" -> Material.SMITHING_TABLE;
            case "potions" -> Material.BOOKSHELF;
            case "fish" -> Material.BARREL;
            default -> Material.PINK_WOOL;
        };
    }

    /** A coloured banner on a 4-block fence pole. */
    private static void flag(TradeKit kit, int x, int z, String color) {
        // A four-high fence pole, y 0..3.
        for (int y = 0; y <= 3; y++) kit.b(x, y, z, Material.SPRUCE_FENCE);
        // Rotation 8 for z < 0 (the north edge) and 0 otherwise: half a turn apart in the banner's
        // 16-step rotation, so the two ends' banners face opposite ways.
        kit.banner(x, 4, z, color, z < 0 ? 8 : 0);
    }

    /** A stone well: rimmed water pit, posts, a slab roof and a hanging lantern. */
    private static void well(TradeKit kit, int cx, int cz) {
        // The well is 3 by 3 around (cx, cz).
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            // rim is every cell except the centre.
            boolean rim = x != 0 || z != 0;
            // A cobblestone floor at y -2 under all nine cells.
            kit.b(cx + x, -2, cz + z, Material.COBBLESTONE);
            // Rim cells get cobblestone at y -1 and a wall at y 0. The centre gets water at y -1
            // and is cleared over y 0..2.
            if (rim) { kit.b(cx + x, -1, cz + z, Material.COBBLESTONE); kit.b(cx + x, 0, cz + z, Material.COBBLESTONE_WALL); }
            else { kit.raw(cx, -1, cz, Material.WATER); kit.air(cx, 0, cz, cx, 2, cz); }
        }
        // twin posts + slab roof + lantern
        for (int x : new int[]{-1, 1}) { kit.b(cx + x, 1, cz, Material.OAK_FENCE); kit.b(cx + x, 2, cz, Material.OAK_FENCE); }
        // The posts at (cx ± 1, 1..2, cz) stand on the east and west rim walls and carry the slab
        // roof at y 3 over all nine cells.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) kit.slab(cx + x, 3, cz + z, "spruce", false);
        // The lantern hangs in the centre, under the roof, over the water.
        kit.hangingLantern(cx, 2, cz, false);
    }

    /** A notice board with a bell beneath: log posts, a plank board and a slab header. */
    private static void noticeBoard(TradeKit kit, int cx, int cz) {
        // Dark-oak log posts at cx ± 1, three high.
        for (int y = 0; y <= 2; y++) { kit.log(cx - 1, y, cz, "dark_oak_log", "y"); kit.log(cx + 1, y, cz, "dark_oak_log", "y"); }
        // The board fills the centre at y 1..2, between the posts.
        kit.b(cx, 1, cz, Material.DARK_OAK_PLANKS); kit.b(cx, 2, cz, Material.DARK_OAK_PLANKS);
        // The slab header spans all three columns at y 3.
        for (int x = -1; x <= 1; x++) kit.slab(cx + x, 3, cz, "dark_oak", false);
        // A floor bell facing east at (cx, 0, cz), under the board.
        kit.d(cx, 0, cz, "bell[attachment=floor,facing=east]");
    }

    /** A planter: slab rim around an azalea bush, with two potted flowers on top. */
    private static void planter(TradeKit kit, int cx, int cz, Material left, Material right) {
        // The planter is 3 by 3 around (cx, cz). The centre gets grass at y -1 with azalea leaves
        // at y 0, and the other eight cells get slabs at y 0.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            if (x == 0 && z == 0) { kit.raw(cx, -1, cz, Material.GRASS_BLOCK); kit.leaves(cx, 0, cz, "azalea"); }
            else kit.slab(cx + x, 0, cz + z, "spruce", false);
        // The pots stand on the west and east rim slabs at y 1.
        kit.raw(cx - 1, 1, cz, left); kit.raw(cx + 1, 1, cz, right);
    }

    /** A small oak tree: trunk and two leaf tiers on a patch of grass. */
    private static void tree(TradeKit kit, int tx, int tz) {
        // Grass at y -1 under a 3 by 3 around the trunk.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) kit.raw(tx + x, -1, tz + z, Material.GRASS_BLOCK);
        // The trunk runs y 0..3.
        for (int y = 0; y <= 3; y++) kit.log(tx, y, tz, "oak_log", "y");
        for (int y = 3; y <= 5; y++) {
            // r = 2 for the tiers at y 3 and 4, and r = 1 for the cap at y 5.
            int r = y == 5 ? 1 : 2;
            // Each 5 by 5 tier skips its four corners (the r == 2 clause) and the trunk cell below
            // y 5, leaving 20 leaves. The y 5 cap is a full 3 by 3 of 9, including the cell over
            // the trunk top. Corner trees at (±14, ±14) reach ±16, one past the square's ±15 edge.
            for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++)
                if (!(Math.abs(x) == r && Math.abs(z) == r && r == 2) && !(x == 0 && z == 0 && y < 5)) kit.leaves(tx + x, y, tz + z, "oak");
        }
        // a poppy and a dandelion at the trunk
        kit.raw(tx - 1, 0, tz + 1, Material.POPPY); kit.raw(tx + 1, 0, tz - 1, Material.DANDELION);
    }
}
