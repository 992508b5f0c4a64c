/*
 * Recognises quest items by a string in each item's persistent data container that must equal the
 * quest's id, counting them in a list of stacks or taking a given number out of a player's
 * inventory. Separately it builds a reward pool for an NPC profession: a base list scaled by
 * difficulty, extended by extra lists once relationship reaches 45 and again at 80, from which one
 * entry is drawn uniformly. A helper also varies a base amount randomly within fixed bounds. The
 * only shared state is questItemKey, and randomness comes from ThreadLocalRandom, so no random
 * generator is held between calls.
 */
package com.jaldevik.livingrpg.quest;

import com.jaldevik.livingrpg.npc.NpcProfession;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Counts and removes quest items in a player's inventory, and picks reward choices for an NPC
 * profession according to the player's relationship level.
 */
public final class QuestManager {

    /**
     * Key under which a quest item stores its quest id as a STRING; isQuestItem matches only items
     * whose stored value equals that id.
     */
    private final NamespacedKey questItemKey;

    /**
     * One candidate reward, holding the item type, stack size, an xp value and a relationship
     * value; built only through reward(), which clamps the numbers.
     */
    private record RewardChoice(Material material, int amount, int xp, int relationship) {}

    /**
     * Adds up the stack sizes of matching items, so two stacks of 5 and 3 give 8; null and
     * non-matching entries are skipped by isQuestItem, and an empty list gives 0.
     */
    private int countQuestItems(List<ItemStack> contents, QuestData quest) {
        int count = 0;
        for (ItemStack item : contents) {
            if (isQuestItem(item, quest)) count += item.getAmount();
        }
        return count;
    }

    /**
     * Takes items slot by slot from the first matching stack onward until amount is used up. With
     * amount 10 and matching stacks of 6 then 8, the first is emptied and the second left at 4. If
     * fewer than amount exist, every matching item is removed and the remainder is simply dropped
     * with no error.
     */
    private void removeQuestItems(Player player, QuestData quest, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        // The remaining > 0 test ends the walk as soon as enough has been taken, leaving later
        // stacks untouched.
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack item = contents[slot];
            if (!isQuestItem(item, quest)) continue;
            int removed = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - removed);
            remaining -= removed;
            // An emptied slot is set to null rather than left as a zero-sized stack before the
            // array is written back.
            if (item.getAmount() <= 0) contents[slot] = null;
        }
        // All changed amounts and nulled slots are applied in one write of the edited array.
        player.getInventory().setContents(contents);
    }

    private boolean isQuestItem(ItemStack item, QuestData quest) {
        // Null slots and items without meta cannot carry the tag, so they never count as quest
        // items.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        String stored = meta.getPersistentDataContainer().get(questItemKey, PersistentDataType.STRING);
        // The quest id is on the left of equals, so an item missing the key (stored is null)
        // yields false instead of throwing.
        return quest.id().toString().equals(stored);
    }

    /**
     * Multiplies base by a random factor in [0.75, 1.36), rounds, then clamps to between max(1,
     * floor(0.65 × base)) and max(min, ceil(1.6 × base)); bases of 1 or less always give 1. For
     * base 10 the draw rounds to 8–14 and the clamp range is 6–16, so the clamp leaves it
     * unchanged.
     */
    private int variedAmount(int base) {
        if (base <= 1) return 1;
        int varied = (int) Math.round(base * ThreadLocalRandom.current().nextDouble(0.75, 1.36));
        int min = Math.max(1, (int) Math.floor(base * 0.65));
        return Math.max(min, Math.min(Math.max(min, (int) Math.ceil(base * 1.6)), varied));
    }

    /**
     * Passes relationship 0, so only the base pool for the profession can be drawn.
     */
    private RewardChoice chooseReward(NpcProfession profession, int difficulty) {
        return chooseReward(profession, difficulty, 0);
    }

    private RewardChoice chooseReward(NpcProfession profession, int difficulty, int relationship) {
        // Difficulty below 1 is treated as 1, so terms like scale / 8 fall to 0 and the Math.max
        // floors decide the amount. At difficulty 40 a farmer's hay is max(2, 5) = 5 and bone meal
        // is 40.
        int scale = Math.max(1, difficulty);
        // The base list is copied into an ArrayList because List.of results cannot be appended to,
        // and the higher tiers are added below. The switch expression has no default, so every
        // NpcProfession constant needs a case here and in both tier methods.
        List<RewardChoice> rewards = new ArrayList<>(switch (profession) {
            case FARMER -> List.of(
                    reward(Material.GOLDEN_CARROT, 3, 180, 8),
                    reward(Material.GOLDEN_APPLE, 1, 260, 10),
                    reward(Material.HAY_BLOCK, Math.max(2, scale / 8), 140, 7),
                    reward(Material.BONE_MEAL, Math.max(12, scale), 120, 6),
                    reward(Material.EMERALD, Math.max(3, scale / 5), 160, 7)
            );
            case BLACKSMITH -> List.of(
                    reward(Material.IRON_PICKAXE, 1, 260, 9),
                    reward(Material.IRON_CHESTPLATE, 1, 320, 10),
                    reward(Material.SHIELD, 1, 220, 8),
                    reward(Material.IRON_INGOT, Math.max(6, scale / 2), 180, 7),
                    reward(Material.ANVIL, 1, 420, 12)
            );
            case MERCHANT -> List.of(
                    reward(Material.EMERALD, Math.max(5, scale / 3), 180, 8),
                    reward(Material.NAME_TAG, 1, 320, 10),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(4, scale / 4), 220, 8),
                    reward(Material.ENDER_PEARL, 2, 260, 9)
            );
            case FISHERMAN -> List.of(
                    reward(Material.COOKED_COD, Math.max(8, scale), 130, 6),
                    reward(Material.FISHING_ROD, 1, 220, 8),
                    reward(Material.NAUTILUS_SHELL, 1, 360, 10),
                    reward(Material.PRISMARINE_CRYSTALS, Math.max(4, scale / 2), 230, 8)
            );
            case ADVENTURER -> List.of(
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(5, scale / 3), 260, 10),
                    reward(Material.ARROW, Math.max(16, scale), 160, 7),
                    reward(Material.ENDER_PEARL, 3, 300, 10),
                    reward(Material.GOLDEN_APPLE, 1, 340, 11)
            );
            case MINER -> List.of(
                    reward(Material.IRON_INGOT, Math.max(8, scale / 2), 170, 7),
                    reward(Material.LAPIS_LAZULI, Math.max(12, scale), 180, 7),
                    reward(Material.REDSTONE, Math.max(16, scale), 180, 7),
                    reward(Material.DIAMOND, 1, 380, 12),
                    reward(Material.IRON_PICKAXE, 1, 240, 8)
            );
            case ALCHEMIST -> List.of(
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(6, scale / 2), 240, 9),
                    reward(Material.BLAZE_POWDER, Math.max(3, scale / 5), 270, 9),
                    reward(Material.GLOWSTONE_DUST, Math.max(8, scale / 2), 190, 7),
                    reward(Material.GOLDEN_CARROT, 4, 230, 8)
            );
            case LIBRARIAN -> List.of(
                    reward(Material.ENCHANTED_BOOK, 1, 420, 12),
                    reward(Material.BOOKSHELF, Math.max(3, scale / 3), 220, 8),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(8, scale / 2), 260, 9),
                    reward(Material.LANTERN, 3, 160, 6)
            );
            case GUARD -> List.of(
                    reward(Material.SHIELD, 1, 240, 8),
                    reward(Material.IRON_HELMET, 1, 260, 9),
                    reward(Material.ARROW, Math.max(24, scale), 170, 7),
                    reward(Material.CROSSBOW, 1, 340, 11)
            );
            case HUNTER -> List.of(
                    reward(Material.BOW, 1, 240, 8),
                    reward(Material.ARROW, Math.max(24, scale), 150, 6),
                    reward(Material.COOKED_BEEF, Math.max(8, scale), 150, 6),
                    reward(Material.SADDLE, 1, 380, 11)
            );
            case TRAVELER -> List.of(
                    reward(Material.MAP, 1, 190, 8),
                    reward(Material.COMPASS, 1, 230, 9),
                    reward(Material.ENDER_PEARL, 1, 240, 9),
                    reward(Material.GOLDEN_CARROT, 2, 180, 7),
                    reward(Material.EXPERIENCE_BOTTLE, 4, 210, 8)
            );
        });
        // The tiers stack: at 80 or more the pool holds base, trusted and close-friend entries
        // together.
        if (relationship >= 45) rewards.addAll(trustedRewards(profession, scale));
        if (relationship >= 80) rewards.addAll(closeFriendRewards(profession, scale));
        // Every entry has equal weight, so higher-tier rewards are diluted by the base list; a
        // farmer at 80 has 5 + 3 + 2 = 10 entries, giving the enchanted golden apple a 1 in 10
        // chance.
        return rewards.get(ThreadLocalRandom.current().nextInt(rewards.size()));
    }

    /**
     * Receives the already-clamped scale as difficulty, so divisions start from at least 1. For a
     * merchant at difficulty 30 the diamond amount is max(2, 30 / 6) = 5.
     */
    private List<RewardChoice> trustedRewards(NpcProfession profession, int difficulty) {
        return switch (profession) {
            case FARMER -> List.of(
                    reward(Material.GOLDEN_APPLE, 2, 360, 12),
                    reward(Material.SADDLE, 1, 420, 13),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(8, difficulty / 2), 320, 11)
            );
            case BLACKSMITH -> List.of(
                    reward(Material.DIAMOND_PICKAXE, 1, 520, 14),
                    reward(Material.DIAMOND_SWORD, 1, 560, 15),
                    reward(Material.DIAMOND_CHESTPLATE, 1, 650, 16)
            );
            case MERCHANT -> List.of(
                    reward(Material.DIAMOND, Math.max(2, difficulty / 6), 460, 13),
                    reward(Material.NAME_TAG, 2, 420, 12),
                    reward(Material.ENDER_CHEST, 1, 620, 15)
            );
            case FISHERMAN -> List.of(
                    reward(Material.TRIDENT, 1, 700, 16),
                    reward(Material.HEART_OF_THE_SEA, 1, 680, 15),
                    reward(Material.NAUTILUS_SHELL, 2, 440, 12)
            );
            case ADVENTURER -> List.of(
                    reward(Material.DIAMOND_SWORD, 1, 620, 15),
                    reward(Material.TOTEM_OF_UNDYING, 1, 800, 18),
                    reward(Material.ENDER_PEARL, 6, 420, 12)
            );
            case MINER -> List.of(
                    reward(Material.DIAMOND_PICKAXE, 1, 620, 15),
                    reward(Material.DIAMOND, Math.max(2, difficulty / 5), 520, 14),
                    reward(Material.ANCIENT_DEBRIS, 1, 760, 17)
            );
            case ALCHEMIST -> List.of(
                    reward(Material.BREWING_STAND, 1, 420, 12),
                    reward(Material.BLAZE_ROD, 2, 520, 14),
                    reward(Material.GOLDEN_APPLE, 2, 520, 14)
            );
            case LIBRARIAN -> List.of(
                    reward(Material.ENCHANTED_BOOK, 1, 620, 15),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(16, difficulty), 520, 14),
                    reward(Material.ENDER_CHEST, 1, 650, 15)
            );
            case GUARD -> List.of(
                    reward(Material.DIAMOND_HELMET, 1, 580, 14),
                    reward(Material.DIAMOND_CHESTPLATE, 1, 700, 16),
                    reward(Material.CROSSBOW, 1, 520, 14)
            );
            case HUNTER -> List.of(
                    reward(Material.BOW, 1, 520, 14),
                    reward(Material.CROSSBOW, 1, 560, 14),
                    reward(Material.SADDLE, 1, 480, 13)
            );
            case TRAVELER -> List.of(
                    reward(Material.ELYTRA, 1, 1100, 20),
                    reward(Material.ENDER_CHEST, 1, 620, 15),
                    reward(Material.TOTEM_OF_UNDYING, 1, 800, 18)
            );
        };
    }

    /**
     * Reached only at relationship 80 or more and always added on top of the trusted list. The
     * merchant's diamond amount grows with difficulty, for example max(4, 40 / 4) = 10 at
     * difficulty 40.
     */
    private List<RewardChoice> closeFriendRewards(NpcProfession profession, int difficulty) {
        return switch (profession) {
            case FARMER -> List.of(
                    reward(Material.ENCHANTED_GOLDEN_APPLE, 1, 900, 20),
                    reward(Material.GOLDEN_APPLE, 3, 680, 16)
            );
            case BLACKSMITH -> List.of(
                    reward(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1, 950, 20),
                    reward(Material.DIAMOND_AXE, 1, 760, 18)
            );
            case MERCHANT -> List.of(
                    reward(Material.SHULKER_SHELL, 2, 900, 20),
                    reward(Material.DIAMOND, Math.max(4, difficulty / 4), 760, 18)
            );
            case FISHERMAN -> List.of(
                    reward(Material.TRIDENT, 1, 980, 20),
                    reward(Material.CONDUIT, 1, 1050, 20)
            );
            case ADVENTURER -> List.of(
                    reward(Material.TOTEM_OF_UNDYING, 1, 950, 20),
                    reward(Material.DIAMOND_BOOTS, 1, 720, 18)
            );
            case MINER -> List.of(
                    reward(Material.ANCIENT_DEBRIS, 2, 1050, 20),
                    reward(Material.DIAMOND_PICKAXE, 1, 840, 19)
            );
            case ALCHEMIST -> List.of(
                    reward(Material.DRAGON_BREATH, 2, 880, 19),
                    reward(Material.ENCHANTED_GOLDEN_APPLE, 1, 1000, 20)
            );
            case LIBRARIAN -> List.of(
                    reward(Material.ENCHANTED_BOOK, 2, 900, 20),
                    reward(Material.DRAGON_BREATH, 1, 760, 18)
            );
            case GUARD -> List.of(
                    reward(Material.DIAMOND_SWORD, 1, 820, 19),
                    reward(Material.DIAMOND_LEGGINGS, 1, 780, 18)
            );
            case HUNTER -> List.of(
                    reward(Material.TRIDENT, 1, 850, 19),
                    reward(Material.DIAMOND_HORSE_ARMOR, 1, 820, 19)
            );
            case TRAVELER -> List.of(
                    reward(Material.ELYTRA, 1, 1300, 22),
                    reward(Material.SHULKER_SHELL, 2, 950, 20)
            );
        };
    }

    // Clamps amount to at least 1 and xp/relationship to at least 0.
    private RewardChoice reward(Material material, int amount, int xp, int relationship) {
        // Every table entry passes a positive literal or a Math.max floor of at least 1, so the
        // amount clamp only matters if a table value is changed to zero or below.
        return new RewardChoice(material, Math.max(1, amount), Math.max(0, xp), Math.max(0, relationship));
    }

}
