/*
 * Quest blueprint with two text variants plus objective material, amount and rewards. title and
 * description return the En text only when language equals "en", and the Es text for any other
 * value, including null.
 */
package com.jaldevik.livingrpg.quest;

import org.bukkit.Material;

public record QuestTemplate(
    String titleEs,
    String titleEn,
    String descriptionEs,
    String descriptionEn,
    Material material,
    int amount,
    Material rewardMaterial,
    int rewardAmount,
    int xp,
    int relationship
) {
    public String title(String language) {
        return "en".equals(language) ? titleEn : titleEs;
    }

    public String description(String language) {
        return "en".equals(language) ? descriptionEn : descriptionEs;
    }
}
