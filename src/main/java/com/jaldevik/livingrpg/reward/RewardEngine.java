/*
 * Pays out quest rewards to a player: an item stack, vanilla experience, optional AuraSkills
 * experience and a relationship gain with the quest's NPC. The item part is shaped by that
 * relationship score. Items reach a relationship of 45 before they get enchantments, and a
 * relationship of 80 raises their levels. Enchanted books always get one random stored
 * enchantment. give pays full rewards and giveReduced scales them. Both end in one private path
 * that also records memories and sends a localized summary message.
 */
package com.jaldevik.livingrpg.reward;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.integration.AuraSkillsHook;
import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.relationship.RelationshipManager;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class RewardEngine {
    private final LivingRPGPlugin plugin;
    private final RelationshipManager relationshipManager;
    private final MemoryManager memoryManager;
    private final LanguageService languageService;
    private final AuraSkillsHook auraSkillsHook;

    public RewardEngine(LivingRPGPlugin plugin, RelationshipManager relationshipManager, MemoryManager memoryManager, LanguageService languageService, AuraSkillsHook auraSkillsHook) { this.plugin = plugin; this.relationshipManager = relationshipManager; this.memoryManager = memoryManager; this.languageService = languageService; this.auraSkillsHook = auraSkillsHook; }

    public void give(Player player, NpcData data, QuestData quest) {
        give(player, data, quest, quest.rewardAmount(), quest.rewardExperience(), quest.rewardRelationship(), 1.0D);
    }

    public void giveReduced(Player player, NpcData data, QuestData quest, double multiplier, int relationshipDelta) {
        // A quest with any item reward always pays at least one item: rewardAmount 3 with
        // multiplier 0.25 floors to 0 and is raised to 1. Experience has no such floor, so 3 XP at
        // 0.25 gives nothing.
        int amount = Math.max(quest.rewardAmount() > 0 ? 1 : 0, (int) Math.floor(quest.rewardAmount() * multiplier));
        int experience = Math.max(0, (int) Math.floor(quest.rewardExperience() * multiplier));
        // A negative relationship delta is raised to 0, so a reduced payout never lowers the
        // relationship.
        give(player, data, quest, amount, experience, Math.max(0, relationshipDelta), multiplier);
    }

    private void give(Player player, NpcData data, QuestData quest, int amount, int experience, int relationshipDelta, double multiplier) {
        if (amount > 0 && quest.rewardMaterial() != null && quest.rewardMaterial() != Material.AIR) {
            // The score is read before the relationship gain below, so the enchantments reflect
            // the relationship as it stood before this quest.
            int relationship = relationshipManager.get(data.id(), player.getUniqueId());
            ItemStack reward = rewardItem(quest.rewardMaterial(), amount, relationship);
            var leftover = player.getInventory().addItem(reward);
            // Whatever addItem could not fit into the inventory is dropped at the player's
            // location, so a full inventory does not lose the reward.
            leftover.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        if (experience > 0) {
            player.giveExp(experience);
        }
        if (auraSkillsHook != null) {
            auraSkillsHook.awardQuestXp(player, data, quest, multiplier);
        }
        // The relationship add records its own memory under the default event type; the next line
        // adds a separate PLAYER_GAVE_ITEM memory for the reward itself.
        int newRel = relationshipManager.add(data.id(), player.getUniqueId(), relationshipDelta, "Quest completed: " + quest.title());
        memoryManager.remember(data.id(), player.getUniqueId(), MemoryEventType.PLAYER_GAVE_ITEM, player.getName() + " received quest rewards for " + quest.title());
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "reward_given", "amount", amount, "item", languageService.materialName(quest.rewardMaterial(), languageService.language(player.getUniqueId())), "xp", experience, "relationship", newRel));
    }

    private ItemStack rewardItem(Material material, int amount, int relationship) {
        // Items other than books are enchanted only from relationship 45 upward; below that they
        // come out plain.
        if (material != Material.ENCHANTED_BOOK) {
            ItemStack itemStack = new ItemStack(material, amount);
            if (relationship >= 45) {
                enchantTrustedItem(itemStack, relationship);
            }
            return itemStack;
        }
        // Books get a stored enchantment at any relationship, and the stack size is at least 1.
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK, Math.max(1, amount));
        if (book.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            EnchantmentChoice choice = randomBookEnchantment(relationship);
            meta.addStoredEnchant(choice.enchantment(), choice.level(), true);
            book.setItemMeta(meta);
        }
        return book;
    }

    private void enchantTrustedItem(ItemStack itemStack, int relationship) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return;
        }
        Material type = itemStack.getType();
        // A relationship of 80 or more adds 1 to most levels. For example, a diamond sword at 85
        // gets Sharpness 3 and Unbreaking 3, plus Fire Aspect 1 on a coin flip. The true flag lets
        // levels go past the usual caps.
        int bonus = relationship >= 80 ? 1 : 0;
        // Only iron and diamond axes count here; other axes fall to the final branch and stay
        // unenchanted.
        if (isSword(type) || type == Material.DIAMOND_AXE || type == Material.IRON_AXE) {
            meta.addEnchant(Enchantment.SHARPNESS, 2 + bonus, true);
            meta.addEnchant(Enchantment.UNBREAKING, 2 + bonus, true);
            if (relationship >= 80 && ThreadLocalRandom.current().nextBoolean()) {
                meta.addEnchant(Enchantment.FIRE_ASPECT, 1, true);
            }
        } else if (isPickaxe(type)) {
            meta.addEnchant(Enchantment.EFFICIENCY, 3 + bonus, true);
            meta.addEnchant(Enchantment.UNBREAKING, 2 + bonus, true);
            if (relationship >= 80 && ThreadLocalRandom.current().nextBoolean()) {
                meta.addEnchant(Enchantment.FORTUNE, 2, true);
            }
        } else if (isArmor(type)) {
            meta.addEnchant(Enchantment.PROTECTION, 2 + bonus, true);
            meta.addEnchant(Enchantment.UNBREAKING, 2 + bonus, true);
        } else if (type == Material.BOW) {
            meta.addEnchant(Enchantment.POWER, 3 + bonus, true);
            meta.addEnchant(Enchantment.UNBREAKING, 2 + bonus, true);
        } else if (type == Material.CROSSBOW) {
            meta.addEnchant(Enchantment.QUICK_CHARGE, 2 + bonus, true);
            meta.addEnchant(Enchantment.UNBREAKING, 2 + bonus, true);
        } else if (type == Material.TRIDENT) {
            meta.addEnchant(Enchantment.LOYALTY, 2 + bonus, true);
            meta.addEnchant(Enchantment.IMPALING, 2 + bonus, true);
        } else if (type == Material.FISHING_ROD) {
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 2 + bonus, true);
            meta.addEnchant(Enchantment.LURE, 1 + bonus, true);
        } else if (type == Material.SHIELD) {
            meta.addEnchant(Enchantment.UNBREAKING, 2 + bonus, true);
        } else {
            // Types without an enchantment set return before setItemMeta, so the stack is left
            // exactly as created.
            return;
        }
        itemStack.setItemMeta(meta);
    }

    private boolean isSword(Material material) {
        return material == Material.IRON_SWORD || material == Material.DIAMOND_SWORD || material == Material.NETHERITE_SWORD;
    }

    private boolean isPickaxe(Material material) {
        return material == Material.IRON_PICKAXE || material == Material.DIAMOND_PICKAXE || material == Material.NETHERITE_PICKAXE;
    }

    private boolean isArmor(Material material) {
        // Matching on the name suffix covers every helmet, chestplate, leggings and boots
        // material, whatever it is made of.
        String name = material.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    }

    private EnchantmentChoice randomBookEnchantment(int relationship) {
        List<EnchantmentChoice> choices = List.of(
                new EnchantmentChoice(Enchantment.SHARPNESS, relationship >= 80 ? 5 : 3),
                new EnchantmentChoice(Enchantment.EFFICIENCY, relationship >= 80 ? 5 : 3),
                new EnchantmentChoice(Enchantment.PROTECTION, relationship >= 80 ? 4 : 3),
                new EnchantmentChoice(Enchantment.UNBREAKING, 3),
                new EnchantmentChoice(Enchantment.FORTUNE, relationship >= 80 ? 3 : 2),
                new EnchantmentChoice(Enchantment.POWER, relationship >= 80 ? 5 : 3)
        );
        // Each of the six choices has an equal chance. At relationship 80 or more, all but
        // Unbreaking come at their higher level.
        return choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
    }

    private record EnchantmentChoice(Enchantment enchantment, int level) {
    }
}
