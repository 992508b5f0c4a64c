/*
 * Holds the fixed quest offers for each NPC profession and two small helpers used when quest text
 * is shown to a player. The only state is the language service; it is used solely to turn a
 * material into a display name for a language code. Each quest offer pairs a Spanish and an
 * English title, a Spanish and an English description, the material and amount the player must
 * hand in, and the reward material and amount, followed by two further integers whose meaning is
 * defined by QuestTemplate. The remaining-time formatter builds its text directly and does not go
 * through the language service.
 */
package com.jaldevik.livingrpg.quest;

import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcProfession;
import java.util.List;
import org.bukkit.Material;

/**
 * Declared final, so quest pools and formatting cannot be changed by subclassing. No field here is
 * mutable after construction, and every pool is rebuilt on each call rather than cached.
 */
public final class QuestManager {

    /**
     * Final and assigned once. materialName reads it on every call and passes the language code
     * through unchanged.
     */
    private final LanguageService languageService;

    /**
     * Returns the quest templates an NPC of the given profession can offer.
     */
    private List<QuestTemplate> templatePool(NpcProfession profession) {
        // A switch expression over the enum with no default branch compiles only while every
        // NpcProfession constant has a case, so adding a profession means adding a pool here. A
        // null profession throws NullPointerException when the switch evaluates it. List.of
        // returns an immutable list, so callers that try to add or remove templates get
        // UnsupportedOperationException. Each call allocates fresh template objects, so identity
        // comparisons between two calls never match.
        return switch (profession) {
            // Eight templates, all rewarding emeralds. Argument order, traced on the first entry:
            // Spanish title, English title, Spanish text, English text, then 16 WHEAT required, 8
            // EMERALD paid, then the two trailing values 250 and 10.
            case FARMER -> List.of(
                    new QuestTemplate("La granja hambrienta", "The Hungry Farm", "Entrega trigo para recuperar la cosecha.", "Bring wheat to help the farm recover.", Material.WHEAT, 16, Material.EMERALD, 8, 250, 10),
                    new QuestTemplate("Semillas para mañana", "Seeds for Tomorrow", "Consigue semillas para volver a plantar.", "Bring seeds for the next planting.", Material.WHEAT_SEEDS, 24, Material.EMERALD, 6, 180, 8),
                    new QuestTemplate("Pan para el camino", "Bread for the Road", "Entrega pan para los trabajadores.", "Bring bread for the workers.", Material.BREAD, 8, Material.EMERALD, 7, 220, 9),
                    new QuestTemplate("Zanahorias frescas", "Fresh Carrots", "Consigue zanahorias para los animales.", "Bring carrots for the animals.", Material.CARROT, 20, Material.EMERALD, 8, 230, 10),
                    new QuestTemplate("Heno para el establo", "Hay for the Stable", "Entrega bloques de heno para preparar el establo.", "Bring hay blocks to prepare the stable.", Material.HAY_BLOCK, 4, Material.EMERALD, 8, 240, 9),
                    new QuestTemplate("Manzanas de reserva", "Reserve Apples", "Entrega manzanas para guardar comida.", "Bring apples for stored food.", Material.APPLE, 10, Material.EMERALD, 7, 210, 8),
                    new QuestTemplate("Cosecha de calabazas", "Pumpkin Harvest", "Entrega calabazas para la feria de la aldea.", "Bring pumpkins for the village fair.", Material.PUMPKIN, 12, Material.EMERALD, 9, 260, 10),
                    new QuestTemplate("Melones maduros", "Ripe Melons", "Consigue rodajas de melón para la despensa.", "Bring melon slices for the pantry.", Material.MELON_SLICE, 24, Material.EMERALD, 8, 230, 8)
            );
            // Seven templates. Pool sizes are not uniform: 8 for FARMER, MINER, ALCHEMIST and
            // LIBRARIAN, 7 here and for MERCHANT, FISHERMAN and ADVENTURER, 6 for GUARD and
            // HUNTER, and 5 for TRAVELER. Any code indexing into a returned pool must bound the
            // index by that pool's size rather than by a fixed count.
            case BLACKSMITH -> List.of(
                    new QuestTemplate("Hierro para la fragua", "Iron for the Forge", "Entrega hierro para mantener la fragua encendida.", "Bring iron to keep the forge working.", Material.IRON_INGOT, 12, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Carbón urgente", "Urgent Coal", "Consigue carbón para el horno.", "Bring coal for the furnace.", Material.COAL, 24, Material.EMERALD, 8, 240, 8),
                    new QuestTemplate("Cobre de reparación", "Repair Copper", "Entrega cobre para piezas pequeñas.", "Bring copper for small repairs.", Material.COPPER_INGOT, 16, Material.EMERALD, 7, 220, 8),
                    new QuestTemplate("Yunque preparado", "Prepared Anvil", "Entrega hierro extra para reforzar herramientas.", "Bring extra iron to reinforce tools.", Material.RAW_IRON, 18, Material.EMERALD, 9, 260, 9),
                    new QuestTemplate("Piedra de afilar", "Grinding Stone", "Entrega piedra lisa para afilar hojas.", "Bring smooth stone to sharpen blades.", Material.SMOOTH_STONE, 12, Material.EMERALD, 7, 210, 8),
                    new QuestTemplate("Oro para remaches", "Gold Rivets", "Entrega oro para remaches resistentes.", "Bring gold for durable rivets.", Material.GOLD_INGOT, 8, Material.EMERALD, 11, 330, 11),
                    new QuestTemplate("Diamantes de precisión", "Precision Diamonds", "Consigue diamantes para una herramienta de precisión.", "Bring diamonds for a precision tool.", Material.DIAMOND, 2, Material.EMERALD, 14, 420, 13)
            );
            // Materials are not unique across professions. GOLD_INGOT appears here with 6 required
            // and 10 emeralds, and under BLACKSMITH with 8 required and 11 emeralds. PAPER,
            // STRING, LEATHER, REDSTONE and BONE likewise recur in several pools, so a material
            // alone does not identify a template.
            case MERCHANT -> List.of(
                    new QuestTemplate("Papel para contratos", "Paper for Contracts", "Entrega papel para preparar contratos.", "Bring paper for trade contracts.", Material.PAPER, 24, Material.EMERALD, 9, 220, 8),
                    new QuestTemplate("Tinta para registros", "Ink for Ledgers", "Consigue sacos de tinta para los libros de venta.", "Bring ink sacs for the ledgers.", Material.INK_SAC, 8, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Cuerdas de embalaje", "Packing String", "Entrega cuerda para preparar paquetes.", "Bring string to prepare packages.", Material.STRING, 16, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Cofres de viaje", "Travel Chests", "Entrega cofres para transportar mercancía.", "Bring chests to move goods.", Material.CHEST, 4, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Cuero de etiquetas", "Tag Leather", "Entrega cuero para marcar paquetes.", "Bring leather to tag packages.", Material.LEATHER, 10, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Lingotes para el mercado", "Market Ingots", "Entrega oro para cerrar un intercambio importante.", "Bring gold to close an important trade.", Material.GOLD_INGOT, 6, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Botellas de miel", "Honey Bottles", "Consigue miel para el puesto de remedios.", "Bring honey for the remedies stall.", Material.HONEY_BOTTLE, 6, Material.EMERALD, 9, 250, 9)
            );
            // Required amounts fall as rewards rise within this pool. COD needs 12 for 8 emeralds,
            // while NAUTILUS_SHELL needs only 2 for 13 emeralds, with the trailing values moving
            // from 220/8 to 380/12 in step.
            case FISHERMAN -> List.of(
                    new QuestTemplate("Bacalao fresco", "Fresh Cod", "Entrega bacalao fresco.", "Bring fresh cod.", Material.COD, 12, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Salmón de río", "River Salmon", "Consigue salmón para la venta.", "Bring salmon for the market.", Material.SALMON, 10, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Pez tropical raro", "Rare Tropical Fish", "Entrega peces tropicales.", "Bring tropical fish.", Material.TROPICAL_FISH, 4, Material.EMERALD, 10, 280, 10),
                    new QuestTemplate("Redes nuevas", "New Nets", "Entrega cuerda para reparar redes.", "Bring string to repair nets.", Material.STRING, 18, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Carbón para ahumar", "Smoking Coal", "Entrega carbón para ahumar pescado.", "Bring coal to smoke fish.", Material.COAL, 16, Material.EMERALD, 7, 200, 7),
                    new QuestTemplate("Pez globo medicinal", "Medicinal Pufferfish", "Entrega peces globo para preparar un antídoto.", "Bring pufferfish for an antidote.", Material.PUFFERFISH, 3, Material.EMERALD, 11, 330, 11),
                    new QuestTemplate("Conchas del naufragio", "Shipwreck Shells", "Consigue conchas de nautilo para reparar un amuleto.", "Bring nautilus shells to repair an amulet.", Material.NAUTILUS_SHELL, 2, Material.EMERALD, 13, 380, 12)
            );
            // Contains some of the largest rewards in the file. SHULKER_SHELL pays 15 emeralds
            // with trailing values 450 and 14; only ALCHEMIST's GHAST_TEAR pays more, at 16.
            case ADVENTURER -> List.of(
                    new QuestTemplate("Huesos del camino", "Bones from the Road", "Consigue huesos de esqueletos.", "Bring bones from skeletons.", Material.BONE, 12, Material.EMERALD, 9, 260, 9),
                    new QuestTemplate("Carne podrida", "Rotten Proof", "Entrega carne podrida como prueba de combate.", "Bring rotten flesh as proof of combat.", Material.ROTTEN_FLESH, 16, Material.EMERALD, 8, 240, 8),
                    new QuestTemplate("Perlas del End", "Ender Pearls", "Consigue perlas de enderman.", "Bring ender pearls.", Material.ENDER_PEARL, 2, Material.EMERALD, 12, 340, 12),
                    new QuestTemplate("Antorchas de ruta", "Route Torches", "Entrega antorchas para marcar caminos.", "Bring torches to mark paths.", Material.TORCH, 24, Material.EMERALD, 7, 200, 8),
                    new QuestTemplate("Flechas listas", "Ready Arrows", "Entrega flechas para una salida peligrosa.", "Bring arrows for a dangerous outing.", Material.ARROW, 28, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Varas de blaze", "Blaze Rods", "Consigue varas de blaze para una expedición peligrosa.", "Bring blaze rods for a dangerous expedition.", Material.BLAZE_ROD, 3, Material.EMERALD, 13, 380, 12),
                    new QuestTemplate("Caparazones perdidos", "Lost Shells", "Entrega caparazones de shulker recuperados.", "Bring recovered shulker shells.", Material.SHULKER_SHELL, 2, Material.EMERALD, 15, 450, 14)
            );
            // The ninth argument spans its full range inside this pool. The TORCH entry has the
            // lowest value in the file, 160, and the DIAMOND entry has the highest, 460. STONE at
            // 32 is also the largest required amount of any template.
            case MINER -> List.of(
                    new QuestTemplate("Piedra para apuntalar", "Stone for Supports", "Entrega piedra para reforzar el túnel.", "Bring stone to reinforce the tunnel.", Material.STONE, 32, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Antorchas para bajar", "Torches Below", "Consigue antorchas para una ruta minera.", "Bring torches for a mining route.", Material.TORCH, 16, Material.EMERALD, 6, 160, 6),
                    new QuestTemplate("Hierro crudo", "Raw Iron", "Entrega hierro crudo recién picado.", "Bring freshly mined raw iron.", Material.RAW_IRON, 10, Material.EMERALD, 10, 290, 10),
                    new QuestTemplate("Redstone útil", "Useful Redstone", "Consigue redstone para mecanismos simples.", "Bring redstone for simple machines.", Material.REDSTONE, 18, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Lapis de marca", "Marking Lapis", "Entrega lapislázuli para marcar vetas.", "Bring lapis to mark veins.", Material.LAPIS_LAZULI, 16, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Cobre oxidado", "Weathered Copper", "Entrega cobre para soportes de mina.", "Bring copper for mine supports.", Material.COPPER_INGOT, 18, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Oro de las profundidades", "Deep Gold", "Entrega oro recién extraído para una aleación.", "Bring freshly mined gold for an alloy.", Material.RAW_GOLD, 10, Material.EMERALD, 11, 320, 11),
                    new QuestTemplate("Diamantes de veta", "Vein Diamonds", "Consigue diamantes de una veta profunda.", "Bring diamonds from a deep vein.", Material.DIAMOND, 3, Material.EMERALD, 15, 460, 14)
            );
            // GHAST_TEAR is one of only two templates requiring a single item; the other is
            // LIBRARIAN's ENCHANTED_BOOK. Its 16-emerald reward is the largest in the file.
            // REDSTONE here asks for 12, while MINER, GUARD and TRAVELER ask 18, 14 and 8 for the
            // same material.
            case ALCHEMIST -> List.of(
                    new QuestTemplate("Botellas limpias", "Clean Bottles", "Entrega botellas vacías para preparar pociones.", "Bring empty bottles for potion brewing.", Material.GLASS_BOTTLE, 12, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Azúcar reactivo", "Reactive Sugar", "Consigue azúcar para mezclas rápidas.", "Bring sugar for quick mixtures.", Material.SUGAR, 16, Material.EMERALD, 7, 190, 7),
                    new QuestTemplate("Polvo extraño", "Strange Dust", "Entrega polvo de redstone para estabilizar pociones.", "Bring redstone dust to stabilize potions.", Material.REDSTONE, 12, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Lágrima brillante", "Bright Tear", "Consigue una lágrima de ghast.", "Bring a ghast tear.", Material.GHAST_TEAR, 1, Material.EMERALD, 16, 420, 14),
                    new QuestTemplate("Polvo luminoso", "Glow Dust", "Entrega polvo de piedra luminosa.", "Bring glowstone dust.", Material.GLOWSTONE_DUST, 10, Material.EMERALD, 9, 250, 9),
                    new QuestTemplate("Ojos para ensayo", "Eyes for Testing", "Entrega ojos de araña para pruebas.", "Bring spider eyes for testing.", Material.SPIDER_EYE, 6, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Verrugas del Nether", "Nether Wart", "Consigue verrugas del Nether para nuevas mezclas.", "Bring Nether wart for new mixtures.", Material.NETHER_WART, 12, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Polvo de blaze", "Blaze Powder", "Entrega polvo de blaze para estabilizar brebajes.", "Bring blaze powder to stabilize brews.", Material.BLAZE_POWDER, 8, Material.EMERALD, 12, 360, 12)
            );
            // Eight templates. LEATHER and PAPER entries duplicate materials from MERCHANT and
            // HUNTER at different amounts. ENCHANTED_BOOK with amount 1 and OBSIDIAN with 8 are
            // the higher-paying entries at 14 and 12 emeralds.
            case LIBRARIAN -> List.of(
                    new QuestTemplate("Papel pendiente", "Missing Paper", "Entrega papel para copiar registros.", "Bring paper to copy records.", Material.PAPER, 24, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Libros vacíos", "Empty Books", "Consigue libros para el archivo.", "Bring books for the archive.", Material.BOOK, 8, Material.EMERALD, 10, 280, 10),
                    new QuestTemplate("Plumas para tinta", "Quills for Ink", "Entrega plumas para nuevos manuscritos.", "Bring feathers for new manuscripts.", Material.FEATHER, 10, Material.EMERALD, 7, 190, 7),
                    new QuestTemplate("Cuero de encuadernación", "Binding Leather", "Consigue cuero para encuadernar.", "Bring leather for binding.", Material.LEATHER, 8, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Librerías nuevas", "New Shelves", "Entrega librerías para ampliar el archivo.", "Bring bookshelves to expand the archive.", Material.BOOKSHELF, 3, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Luz de lectura", "Reading Light", "Entrega linternas para la biblioteca.", "Bring lanterns for the library.", Material.LANTERN, 5, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Libro encantado", "Enchanted Book", "Consigue un libro encantado para el archivo prohibido.", "Bring an enchanted book for the forbidden archive.", Material.ENCHANTED_BOOK, 1, Material.EMERALD, 14, 420, 13),
                    new QuestTemplate("Obsidiana para la sala", "Obsidian for the Hall", "Entrega obsidiana para proteger los manuscritos.", "Bring obsidian to protect the manuscripts.", Material.OBSIDIAN, 8, Material.EMERALD, 12, 340, 11)
            );
            // Six templates, so this pool is smaller than most. ARROW also appears under
            // ADVENTURER, where it requires 28 instead of 24 for the same 8-emerald reward, and
            // BONE recurs with 14 required here against 12 elsewhere.
            case GUARD -> List.of(
                    new QuestTemplate("Flechas para la guardia", "Arrows for the Guard", "Entrega flechas para las patrullas.", "Bring arrows for patrols.", Material.ARROW, 24, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Escudos dañados", "Shield Repairs", "Consigue madera para reparar escudos.", "Bring planks to repair shields.", Material.OAK_PLANKS, 24, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Huesos de amenaza", "Bones of Threats", "Entrega huesos de enemigos cercanos.", "Bring bones from nearby threats.", Material.BONE, 14, Material.EMERALD, 9, 250, 9),
                    new QuestTemplate("Pólvora confiscada", "Confiscated Gunpowder", "Consigue pólvora para retirarla de las calles.", "Bring gunpowder to keep it off the streets.", Material.GUNPOWDER, 8, Material.EMERALD, 11, 320, 11),
                    new QuestTemplate("Hierro de patrulla", "Patrol Iron", "Entrega hierro para reparar armaduras.", "Bring iron to repair armor.", Material.IRON_INGOT, 12, Material.EMERALD, 9, 260, 9),
                    new QuestTemplate("Cristales de señal", "Signal Crystals", "Entrega redstone para alarmas simples.", "Bring redstone for simple alarms.", Material.REDSTONE, 14, Material.EMERALD, 8, 240, 8)
            );
            // Six templates. BONE appears a third time, with 12 required and 8 emeralds, matching
            // neither the ADVENTURER reward of 9 nor the GUARD amount of 14.
            case HUNTER -> List.of(
                    new QuestTemplate("Carne para secar", "Meat to Dry", "Entrega carne cruda para provisiones.", "Bring raw meat for provisions.", Material.BEEF, 10, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Pieles útiles", "Useful Hides", "Consigue cuero para equipo de viaje.", "Bring leather for travel gear.", Material.LEATHER, 10, Material.EMERALD, 9, 240, 9),
                    new QuestTemplate("Hilo de trampas", "Trap String", "Entrega cuerda para preparar trampas.", "Bring string to prepare traps.", Material.STRING, 18, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Bayas del bosque", "Forest Berries", "Consigue bayas dulces.", "Bring sweet berries.", Material.SWEET_BERRIES, 16, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Plumas de flecha", "Arrow Feathers", "Entrega plumas para fabricar flechas.", "Bring feathers to craft arrows.", Material.FEATHER, 14, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Huesos para perros", "Bones for Dogs", "Entrega huesos para alimentar perros de caza.", "Bring bones to feed hunting dogs.", Material.BONE, 12, Material.EMERALD, 8, 220, 8)
            );
            // The smallest pool, with five templates, and the lowest emerald rewards in the file:
            // 5 for BREAD, then 6, 6, 7 and 7. Its trailing tenth values stay between 7 and 8
            // throughout.
            case TRAVELER -> List.of(
                    new QuestTemplate("Provisiones de camino", "Road Provisions", "Entrega pan para continuar el viaje.", "Bring bread for the road.", Material.BREAD, 6, Material.EMERALD, 5, 170, 7),
                    new QuestTemplate("Mapa improvisado", "Improvised Map", "Consigue papel para marcar rutas.", "Bring paper to mark routes.", Material.PAPER, 12, Material.EMERALD, 6, 190, 8),
                    new QuestTemplate("Cuerda de repuesto", "Spare String", "Entrega cuerda para reparar equipo.", "Bring string to repair travel gear.", Material.STRING, 10, Material.EMERALD, 6, 180, 8),
                    new QuestTemplate("Brújula rota", "Broken Compass", "Entrega redstone para reparar una brújula.", "Bring redstone to repair a compass.", Material.REDSTONE, 8, Material.EMERALD, 7, 210, 8),
                    new QuestTemplate("Fogata de camino", "Road Campfire", "Entrega troncos para una fogata segura.", "Bring logs for a safe campfire.", Material.OAK_LOG, 16, Material.EMERALD, 7, 190, 8)
            );
        };
    }

    // Formats a duration as "Xm Ys", or "Ys" under a minute; never shows less than one second.
    private String formatRemaining(long millis) {
        // Integer division truncates, so 999 ms becomes 0 and is raised to 1. Negative input, such
        // as a time already passed, also shows as "1s". Example: 125000 ms gives 125 seconds.
        long seconds = Math.max(1L, millis / 1000L);
        // Continuing the example, 125 seconds gives 2 minutes. There is no hour unit, so 3700000
        // ms becomes 3700 s and then 61 minutes.
        long minutes = seconds / 60L;
        // 125 % 60 leaves 5, and the 61-minute case leaves 40. Seconds are not zero-padded, so the
        // results read "2m 5s" and "61m 40s".
        long remainingSeconds = seconds % 60L;
        // When minutes is zero only seconds are shown, so 45000 ms gives "45s". The "m" and "s"
        // suffixes are fixed text and are not passed through the language service, so they look
        // the same in every language.
        return minutes > 0L ? minutes + "m " + remainingSeconds + "s" : remainingSeconds + "s";
    }

    /**
     * Delegates to the language service with the language code unchanged. Routing every material
     * name through this one method keeps item names consistent wherever quest text mentions them.
     */
    private String materialName(Material material, String languageCode) {
        return languageService.materialName(material, languageCode);
    }
}
