/*
 * Decides which inventory items can be handed in for a quest objective, then counts and removes
 * them. It also builds the localized labels that quest text uses. Counting and removal both use
 * one eligibility check, so every slot that count adds in is a slot remove may take from. Any lang
 * value other than "en" gives Spanish text.
 */
package com.jaldevik.livingrpg.quest;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class QuestManager {
    /**
     * Key whose STRING value in an item's persistent data marks it as a quest item, which rules
     * the item out as a deliverable.
     */
    private final NamespacedKey questItemKey;

    /**
     * Returns a plural display name. English lowercases the enum name and turns underscores into
     * spaces, so ZOMBIE_VILLAGER becomes "zombie villager". Other languages use the Spanish table
     * and fall back to that same form.
     */
    private String entityName(EntityType type, String lang) {
        if (type == null) return "mob";
        if ("en".equals(lang)) return type.name().toLowerCase().replace('_', ' ');
        return switch (type) {
            case ZOMBIE -> "zombis";
            case HUSK -> "zombis momificados";
            case ZOMBIE_VILLAGER -> "aldeanos zombi";
            case SKELETON -> "esqueletos";
            case STRAY -> "esqueletos glaciales";
            case CREEPER -> "creepers";
            case SPIDER -> "arañas";
            case CAVE_SPIDER -> "arañas de cueva";
            case ENDERMAN -> "endermans";
            case WITCH -> "brujas";
            case PILLAGER -> "saqueadores";
            case DROWNED -> "ahogados";
            case SLIME -> "slimes";
            case BLAZE -> "blazes";
            case WITHER_SKELETON -> "esqueletos wither";
            case PIGLIN -> "piglins";
            case PIGLIN_BRUTE -> "piglins brutos";
            case HOGLIN -> "hoglins";
            case MAGMA_CUBE -> "cubos de magma";
            case GHAST -> "ghasts";
            case COW -> "vacas";
            case SHEEP -> "ovejas";
            case PIG -> "cerdos";
            case CHICKEN -> "gallinas";
            case FOX -> "zorros";
            case WOLF -> "lobos";
            case RABBIT -> "conejos";
            case SILVERFISH -> "lepismas";
            case PHANTOM -> "phantoms";
            default -> type.name().toLowerCase().replace('_', ' ');
        };
    }

    /**
     * An objective for a base type also accepts its variants, so a ZOMBIE objective counts a HUSK
     * kill, but a HUSK objective does not count a ZOMBIE. A null on either side never matches.
     */
    private boolean matchesObjectiveEntity(EntityType objective, EntityType actual) {
        if (objective == null || actual == null) return false;
        if (objective == actual) return true;
        if (objective == EntityType.ZOMBIE) return actual == EntityType.HUSK || actual == EntityType.ZOMBIE_VILLAGER;
        if (objective == EntityType.SKELETON) return actual == EntityType.STRAY;
        if (objective == EntityType.SPIDER) return actual == EntityType.CAVE_SPIDER;
        if (objective == EntityType.PIGLIN) return actual == EntityType.PIGLIN_BRUTE;
        if (objective == EntityType.SLIME) return actual == EntityType.MAGMA_CUBE;
        return false;
    }

    /**
     * Sums stack sizes over every slot that passes isPlainDeliverable, so plain wheat stacks of 64
     * and 10 give 74. A null material gives 0.
     */
    private int count(Player player, Material material) {
        if (material == null) return 0;
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (isPlainDeliverable(item, material)) total += item.getAmount();
        }
        return total;
    }

    private boolean isPlainDeliverable(ItemStack item, Material material) {
        if (item == null || item.getType() != material) return false;
        if (!item.hasItemMeta()) return true;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return true;
        // The quest tag excludes the item even when it carries no visible metadata.
        if (meta.getPersistentDataContainer().has(questItemKey, PersistentDataType.STRING)) return false;
        if (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants() || meta.hasCustomModelData()) return false;
        // Items holding stored enchantments only count when an enchanted book is requested.
        if (meta instanceof EnchantmentStorageMeta store && store.hasStoredEnchants()) return material == Material.ENCHANTED_BOOK;
        // Quest items are excluded by their PDC tag and by visible metadata above.
        return true;
    }

    /**
     * Takes from eligible stacks in slot order, draining earlier stacks first, so asking for 70
     * from stacks of 64 and 10 leaves 4 in the second. If fewer are held, every eligible item is
     * taken and the shortfall is not reported.
     */
    private void remove(Player player, Material material, int amount) {
        int toRemove = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length && toRemove > 0; i++) {
            ItemStack item = contents[i];
            if (!isPlainDeliverable(item, material)) continue;
            int take = Math.min(toRemove, item.getAmount());
            item.setAmount(item.getAmount() - take);
            toRemove -= take;
            // A drained stack's slot is cleared rather than left holding a zero-amount item.
            if (item.getAmount() <= 0) contents[i] = null;
        }
        // Writes the edited array back so the changed amounts and cleared slots take effect.
        player.getInventory().setContents(contents);
    }

    private record RewardChoice(Material material, int amount, int xp, int relationship) {}

    /**
     * Localized text for a generated objective. The bounty flag switches between a drop-recovery
     * task and an area-clearing task.
     */
    private record DynamicTarget(EntityType entityType, Material material, String itemEs, String itemEn, String titleEs, String titleEn, boolean nether) {
        String itemName(String lang) { return "en".equals(lang) ? itemEn : itemEs; }
        String title(String lang, boolean bounty) {
            String prefix = nether ? ("en".equals(lang) ? "Nether: " : "Nether: ") : "";
            if (bounty) return prefix + ("en".equals(lang) ? titleEn : titleEs);
            // For an English nether target that is not a bounty, the title reads "Nether: Clear
            // the Area: " followed by titleEn.
            return "en".equals(lang) ? prefix + "Clear the Area: " + titleEn : prefix + "Limpia la zona: " + titleEs;
        }
        String description(String lang, boolean bounty) {
            String prefix = nether ? ("en".equals(lang) ? "Travel to the Nether for this objective. " : "Viaja al Nether para este objetivo. ") : "";
            if ("en".equals(lang)) return prefix + (bounty ? "Defeat the marked creatures in the indicated area and recover their unique drops." : "Defeat the indicated creatures inside the marked area and return to the NPC.");
            return prefix + (bounty ? "Derrota criaturas marcadas en la zona indicada y recupera sus drops únicos." : "Derrota las criaturas indicadas dentro de la zona marcada y vuelve con el NPC.");
        }
    }
}
