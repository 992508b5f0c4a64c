/*
 * Builds the clickable chat pieces used by the dialogue menu and the quest offer prompt. legacy
 * turns an already coloured message ('§' codes) into an adventure component; button makes a
 * label that runs a command when clicked and shows a coloured tooltip on hover. The given colour
 * applies wherever the label has no colour code of its own.
 */
package com.jaldevik.livingrpg.listener;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class ChatButtons {
    private ChatButtons() {
    }

    static TextComponent legacy(String legacyText) {
        return LegacyComponentSerializer.legacySection().deserialize(legacyText == null ? "" : legacyText);
    }

    static Component button(String label, NamedTextColor color, String command, String hoverText) {
        Component button = legacy(label).colorIfAbsent(color).clickEvent(ClickEvent.runCommand(command));
        return hoverText == null || hoverText.isEmpty() ? button : button.hoverEvent(HoverEvent.showText(legacy(hoverText)));
    }
}
